/*
 * Carries one notification's content as a Parcelable so it can travel inside an Intent. Builder
 * takes defaults from a Context and builds the item. writeToParcel flattens the fields in a fixed
 * order, and the Parcel constructor reads them back in that same order. Each nullable object field
 * except the bundle is preceded by an int flag, 1 when present and 0 when absent. The stream ends
 * with an action count followed by that many actions. key and id are package-private, so only code
 * in this package can set them.
 */
package mitv.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public class NotificationItem implements Parcelable {
    private static final CharSequence TAG = NotificationItem.class.getSimpleName();
    String key;
    int id;
    public CharSequence title;
    public CharSequence description;
    public int priority;
    public int category;
    public CharSequence pkg;
    public int number;
    public long when;
    public int flags;
    public CharSequence tag;
    public PendingIntent contentIntent;
    public PendingIntent deleteIntent;
    public Bitmap icon;
    public Bitmap largeIcon;
    public CharSequence ticker;
    public Uri sound;
    public Bundle bundle;
    /**
     * Null rather than an empty array when there are no actions. This holds both after
     * construction from an empty list and after unparceling a zero count.
     */
    public NotificationAction[] actions;

    /**
     * Package-private and reached through Builder.build. Each action in the list is copied into a
     * fresh array, so later changes to the list do not reach the item. The copies still share
     * their text and PendingIntent with the originals. A null or empty list leaves actions null.
     */
    NotificationItem(String key, int id, CharSequence title,
                     CharSequence description,
                     int priority, int category, CharSequence pkg,
                     int number, long when, int flags,
                     CharSequence tag, PendingIntent contentIntent, PendingIntent deleteIntent,
                     Bitmap icon, Bitmap largeIcon, CharSequence ticker, Uri sound, Bundle bundle,
                     ArrayList<NotificationAction> actions) {
        this.key = key;
        this.id = id;
        this.title = title;
        this.description = description;
        this.priority = priority;
        this.category = category;
        this.pkg = pkg;
        this.number = number;
        this.when = when;
        this.flags = flags;
        this.tag = tag;
        this.contentIntent = contentIntent;
        this.deleteIntent = deleteIntent;
        this.icon = icon;
        this.largeIcon = largeIcon;
        this.ticker = ticker;
        this.sound = sound;
        this.bundle = bundle;
        if (actions != null) {
            int size = actions.size();
            if (size > 0) {
                this.actions = new NotificationAction[size];
                for (int i = 0; i < size; i++) {
                    this.actions[i] = actions.get(i).copy();
                }
            }
        }
    }

    public String getKey() {
        return key;
    }

    /**
     * Must read in exactly the order writeToParcel writes. category comes after the bundle rather
     * than beside priority because the writer puts it there. Moving a field on one side only
     * shifts every later read.
     */
    public NotificationItem(Parcel in) {
        // A non-zero flag means the value follows; zero leaves the field null.
        int flag = in.readInt();
        if (flag != 0)
            key = in.readString();
        id = in.readInt();
        flag = in.readInt();
        if (flag != 0)
            title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        flag = in.readInt();
        if (flag != 0)
            description = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        priority = in.readInt();
        flag = in.readInt();
        if (flag != 0)
            pkg = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        number = in.readInt();
        when = in.readLong();
        flags = in.readInt();
        flag = in.readInt();
        if (flag != 0)
            tag = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        flag = in.readInt();
        if (flag != 0)
            contentIntent = PendingIntent.CREATOR.createFromParcel(in);
        flag = in.readInt();
        if (flag != 0)
            deleteIntent = PendingIntent.CREATOR.createFromParcel(in);
        flag = in.readInt();
        if (flag != 0)
            icon = Bitmap.CREATOR.createFromParcel(in);
        flag = in.readInt();
        if (flag != 0)
            largeIcon = Bitmap.CREATOR.createFromParcel(in);
        flag = in.readInt();
        if (flag != 0)
            ticker = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        flag = in.readInt();
        if (flag != 0)
            sound = Uri.CREATOR.createFromParcel(in);
        bundle = in.readBundle();
        category = in.readInt();
        // A count of zero or less leaves actions null; each entry is read by the nested class's
        // Parcel constructor.
        int size = in.readInt();
        if (size > 0) {
            actions = new NotificationAction[size];
            for (int i = 0; i < size; i++)
                actions[i] = new NotificationAction(in);
        }
    }

    /**
     * The raw Creator type makes the overridden methods return Object; the typed helpers below
     * build the actual NotificationItem values.
     */
    public static final Parcelable.Creator<NotificationItem> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return createItem(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newItemArray(size);
        }

        public NotificationItem createItem(Parcel source) {
            return new NotificationItem(source);
        }

        public NotificationItem[] newItemArray(int size) {
            return new NotificationItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        String actionsDesc = "no actions";
        if (actions != null && actions.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < actions.length; i++)
                builder.append("action " + i + " : "
                        + actions[i].text
                        + " , "
                        + (actions[i].intent != null ? actions[i].intent
                        .toString() : "null") + ";");
            actionsDesc = builder.toString();
        }
        // flags is printed in hexadecimal, so a flags value of 255 appears as ff.
        return String.format(
                "NotificationItem {key:%s, id:%d, title:%s, description:%s, priority:%d, category:%d, pkg:%s, number:%s, when:%d, " +
                        "flags:%x, tag:%s, contentPendingIntent:%s, deletePendingIntent:%s, tickerText%s, sound:%s, bundle:%s, actions: %s}",
                key, id, title, description, priority, category, pkg, number, when, flags,
                tag, contentIntent != null ? contentIntent.toString() : "null",
                deleteIntent != null ? deleteIntent.toString() : "null",
                ticker, sound != null ? sound.toString() : "null",
                bundle != null ? bundle.toString() : "null", actionsDesc);
    }

    /**
     * The flags parameter shadows the field, so the field is written through this.flags. The
     * parameter is passed on to the CharSequence writes, while the PendingIntent, Bitmap and Uri
     * writes always get 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Presence convention: write 1 and then the value, or 0 alone. The reader treats any
        // non-zero int as present.
        if (key != null) {
            dest.writeInt(1);
            dest.writeString(key);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(id);
        if (title != null) {
            dest.writeInt(1);
            TextUtils.writeToParcel(title, dest, flags);
        } else {
            dest.writeInt(0);
        }
        if (description != null) {
            dest.writeInt(1);
            TextUtils.writeToParcel(description, dest, flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(priority);
        if (pkg != null) {
            dest.writeInt(1);
            TextUtils.writeToParcel(pkg, dest, flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(number);
        dest.writeLong(when);
        dest.writeInt(this.flags);
        if (tag != null) {
            dest.writeInt(1);
            TextUtils.writeToParcel(tag, dest, flags);
        } else {
            dest.writeInt(0);
        }
        if (contentIntent != null) {
            dest.writeInt(1);
            contentIntent.writeToParcel(dest, 0);
        } else {
            dest.writeInt(0);
        }
        if (deleteIntent != null) {
            dest.writeInt(1);
            deleteIntent.writeToParcel(dest, 0);
        } else {
            dest.writeInt(0);
        }
        if (icon != null) {
            dest.writeInt(1);
            icon.writeToParcel(dest, 0);
        } else {
            dest.writeInt(0);
        }
        if (largeIcon != null) {
            dest.writeInt(1);
            largeIcon.writeToParcel(dest, 0);
        } else {
            dest.writeInt(0);
        }
        if (ticker != null) {
            dest.writeInt(1);
            TextUtils.writeToParcel(ticker, dest, flags);
        } else {
            dest.writeInt(0);
        }
        if (sound != null) {
            dest.writeInt(1);
            sound.writeToParcel(dest, 0);
        } else {
            dest.writeInt(0);
        }
        // The bundle has no presence flag, since writeBundle and readBundle handle null
        // themselves.
        dest.writeBundle(bundle);
        dest.writeInt(category);
        // A null array is written as count 0, which the reader turns back into null.
        int size = 0;
        if (actions != null)
            size = actions.length;
        dest.writeInt(size);
        for (int i = 0; i < size; i++)
            actions[i].writeToParcel(dest, 0);
    }

    /**
     * A label with an optional PendingIntent. The text is written with no presence flag, while the
     * intent is preceded by 1 or 0.
     */
    public static class NotificationAction implements Parcelable {
        public CharSequence text;
        public PendingIntent intent;

        public NotificationAction(CharSequence text, PendingIntent intent) {
            this.text = text;
            this.intent = intent;
        }

        private NotificationAction(Parcel in) {
            text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            // Only exactly 1 marks a following intent, matching the 1 or 0 that writeToParcel
            // writes.
            if (in.readInt() == 1)
                intent = PendingIntent.CREATOR.createFromParcel(in);
        }

        /**
         * Shallow: the copy shares the same text and PendingIntent objects.
         */
        public NotificationAction copy() {
            return new NotificationAction(text, intent);
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        /**
         * Works like the outer class's Creator: raw Object overrides delegate to typed helpers.
         */
        public static final Parcelable.Creator<NotificationAction> CREATOR = new Creator() {
            @Override
            public Object createFromParcel(Parcel source) {
                return createItem(source);
            }

            @Override
            public Object[] newArray(int size) {
                return newItemArray(size);
            }

            public NotificationAction createItem(Parcel source) {
                return new NotificationAction(source);
            }

            public NotificationAction[] newItemArray(int size) {
                return new NotificationAction[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            TextUtils.writeToParcel(text, dest, flags);
            if (intent == null) {
                dest.writeInt(0);
            } else {
                dest.writeInt(1);
                intent.writeToParcel(dest, flags);
            }
        }
    }

    /**
     * Collects fields for an item. Only priority has a setter, so key, id, number, flags, tag,
     * deleteIntent, ticker, sound and bundle keep their Java defaults of null or 0.
     */
    public static class Builder {
        private String key;
        private int id;
        private CharSequence title;
        private CharSequence description;
        private int priority;
        private int category;
        private CharSequence pkg;
        private int number;
        private long when;
        private int flags;
        private CharSequence tag;
        private PendingIntent contentIntent;
        private PendingIntent deleteIntent;
        private Bitmap icon;
        private Bitmap largeIcon;
        private CharSequence ticker;
        private Uri sound;
        private Bundle bundle;
        /**
         * Nothing in the builder adds to this list, so it stays empty and build yields an item
         * whose actions is null.
         */
        private ArrayList<NotificationAction> actions = new ArrayList<NotificationAction>(2);

        /**
         * Both resource ids are resolved with getDrawable and cast to BitmapDrawable. Each id must
         * name a bitmap drawable, or the cast throws ClassCastException before the other
         * constructor runs.
         */
        public Builder(Context context, CharSequence title, CharSequence description, int iconResId,
                       int largeIconResId, PendingIntent contentIntent) {
            this(context, title, description,
                    ((BitmapDrawable) context.getResources().getDrawable(iconResId)).getBitmap(),
                    ((BitmapDrawable) context.getResources().getDrawable(largeIconResId)).getBitmap(),
                    contentIntent);
        }

        public Builder(Context context, CharSequence title, CharSequence description, Bitmap icon,
                       Bitmap largeIcon, PendingIntent contentIntent) {
            // pkg comes from the calling context and when from the current wall-clock time in
            // milliseconds. priority defaults to 1 and category to 0.
            this.pkg = context.getPackageName();
            this.when = System.currentTimeMillis();
            this.priority = 1;
            this.category = 0;
            this.title = title;
            this.description = description;
            this.icon = icon;
            this.largeIcon = largeIcon;
            this.contentIntent = contentIntent;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        /**
         * Each call returns a new item with the same field values. The actions are copied, while
         * the titles, icons and intents are shared by reference.
         */
        public NotificationItem build() {
            return new NotificationItem(key, id, title, description, priority, category, pkg,
                    number, when, flags, tag, contentIntent, deleteIntent, icon, largeIcon,
                    ticker, sound, bundle, actions);
        }
    }
}
