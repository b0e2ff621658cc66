/*
 * Stand-in for the leanback library's HorizontalGridView, which no registry serves for the v7
 * RecyclerView the project uses: a RecyclerView laid out by a horizontal LinearLayoutManager, with
 * only the members the day detail's sign row calls. One row is all it lays out; the fading edges
 * are the View's own horizontal fading edges.
 */
package android.support.v17.leanback.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class HorizontalGridView extends RecyclerView {
    private boolean fadingLeftEdge, fadingRightEdge;

    public HorizontalGridView(Context context) {
        this(context, null);
    }

    public HorizontalGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    /** Only one row is laid out. */
    public void setNumRows(int numRows) {
    }

    /** The row height (a size or WRAP_CONTENT) becomes the list's own height. */
    public void setRowHeight(int height) {
        // Leanback sets each row's height through its layout manager. Here the view's own layout
        // params are changed, and nothing happens while they are null, for example before the view
        // is added to a parent.
        if (getLayoutParams() != null) {
            getLayoutParams().height = height;
            requestLayout();
        }
    }

    public void setFadingLeftEdge(boolean fading) {
        fadingLeftEdge = fading;
        setHorizontalFadingEdgeEnabled(fadingLeftEdge || fadingRightEdge);
    }

    public void setFadingLeftEdgeLength(int length) {
        // Both edge lengths share the View's single fading edge length, so the later call wins.
        // Leanback keeps separate left and right lengths.
        setFadingEdgeLength(length);
    }

    public void setFadingRightEdge(boolean fading) {
        fadingRightEdge = fading;
        setHorizontalFadingEdgeEnabled(fadingLeftEdge || fadingRightEdge);
    }

    public void setFadingRightEdgeLength(int length) {
        setFadingEdgeLength(length);
    }

    @Override
    protected float getLeftFadingEdgeStrength() {
        return fadingLeftEdge ? super.getLeftFadingEdgeStrength() : 0f;
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        return fadingRightEdge ? super.getRightFadingEdgeStrength() : 0f;
    }
}
