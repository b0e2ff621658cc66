/*
 * Wraps a ContentResolver query in a fluent builder. create takes the resolver from a context, and
 * the setters supply the URI, the projection and optional per-column types. execute then runs the
 * query and copies each cursor row into a Row of typed values. When no types are given, every
 * projected column is read as a String. A row limit or count-only mode can cut the work short. A
 * non-null cursor is closed in a finally block, so a QueryResult holds only copied values once
 * execute returns.
 */
package com.xiaomi.mitv.calendar.horoscope.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;

public class QueryBuilder {
    private ContentResolver resolver;

    private Uri uri;
    private String[] projection;
    private String[] selectionArgs;
    private String sortOrder;
    private Class[] columnTypes;
    private boolean countOnly;

    /**
     * With -1, the count check in execute can never match, because the count is at least 1 there,
     * so every row is read.
     */
    private int rowLimit = -1;

    private StringBuilder selectionBuilder;

    public static class Row {
        private Object[] values;

        private Row(Object[] values) {
            this.values = values;
        }

        public static Row of(Object[] values) {
            return new Row(values);
        }

        /**
         * Casts without a check, so a column read as a number throws ClassCastException here. A
         * SQL NULL read as a string comes back as null.
         */
        public String getString(int column) {
            return (String) values[column];
        }
    }

    public static class QueryResult implements Iterable<Row> {
        private ArrayList<Row> rows;
        /**
         * Counts the rows given to add; in count-only mode it holds the cursor's total instead,
         * and rows stays empty.
         */
        private int count;

        private QueryResult() {

        }

        public static QueryResult create() {
            QueryResult result = new QueryResult();
            result.rows = new ArrayList<>(0);
            return result;
        }

        public void add(Row row) {
            rows.add(row);
            count++;
        }

        /**
         * Looks only at rows, so a count-only result reports empty even when its count is above
         * zero.
         */
        public boolean isEmpty() {
            return rows == null || rows.isEmpty();
        }

        @Override
        public Iterator<Row> iterator() {
            return rows.iterator();
        }
    }

    private QueryBuilder() {

    }

    public static QueryBuilder create(Context context) {
        QueryBuilder builder = new QueryBuilder();
        builder.resolver = context.getContentResolver();

        return builder;
    }


    /**
     * Picks the Cursor getter by the boxed class. Any other class, String or null included, falls
     * through to getString. For example, Long.class reads with getLong and boxes the result.
     */
    private static Object readColumn(Cursor cursor, int column, Class columnType) {
        if (Short.class == columnType) {
            return cursor.getShort(column);
        }

        if (Integer.class == columnType) {
            return cursor.getInt(column);
        }

        if (Long.class == columnType) {
            return cursor.getLong(column);
        }

        if (Float.class == columnType) {
            return cursor.getFloat(column);
        }

        if (Double.class == columnType) {
            return cursor.getDouble(column);
        }

        return cursor.getString(column);
    }

    private static String buildSelection(StringBuilder selectionBuilder) {
        return selectionBuilder == null ? null : selectionBuilder.toString();
    }

    /**
     * Fills in defaults only when no types were set. A supplied array must hold at least one type
     * per projected column, or the read loop goes out of bounds.
     */
    private void initColumnTypes(int columnCount) {
        if (columnTypes == null) {
            columnTypes = new Class[columnCount];
            for (int i = 0; i < columnCount; i++) {
                columnTypes[i] = String.class;        // 默认为字符串类型
            }
        }
    }

    private static void checkUri(Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("Uri must be specified!");
        }
    }

    /**
     * Throws IllegalArgumentException before any query if no URI was set. A null cursor from the
     * resolver gives an empty result.
     */
    public QueryResult execute() {
        checkUri(uri);

        String selection = buildSelection(selectionBuilder);
        QueryResult queryResult = QueryResult.create();

        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                if (!countOnly) {
                    // Needs a non-null projection, because columns are read by index in the order
                    // given to setProjection.
                    int columnCount = projection.length;
                    initColumnTypes(columnCount);
                    while (cursor.moveToNext()) {
                        Object[] values = new Object[columnCount];
                        for (int i = 0; i < columnCount; i++) {
                            values[i] = readColumn(cursor, i, columnTypes[i]);
                        }

                        Row row = Row.of(values);
                        queryResult.add(row);
                        // With rowLimit 2, the loop stops right after the second row is added.
                        if (queryResult.count == rowLimit) {
                            break;
                        }
                    }
                } else {
                    // Takes the cursor's size without reading any row.
                    queryResult.count = cursor.getCount();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return queryResult;
    }

    public QueryBuilder setUri(Uri uri) {
        this.uri = uri;
        return this;
    }


    /**
     * Types map to the projection columns by position. Calling this with no arguments stores an
     * empty array, which initColumnTypes does not replace.
     */
    public QueryBuilder setColumnTypes(Class... columnTypes) {
        this.columnTypes = columnTypes;
        return this;
    }

    public QueryBuilder setProjection(String... projection) {
        this.projection = projection;
        return this;
    }
}
