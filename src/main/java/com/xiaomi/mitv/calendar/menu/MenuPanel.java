/*
 * Builds one row per MenuItem inside a single inflated layout and wires each row's click and key
 * listeners. It links the rows so up and down focus moves between neighbours and stops at the
 * ends. show attaches the layout to a parent once, sized to the screen measured at construction;
 * later calls only change visibility. hide notifies the dismiss listener first, and updateItems
 * swaps the item list and rebuilds the rows in place.
 */
package com.xiaomi.mitv.calendar.menu;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.calendar.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a vertical menu from MenuItem entries. The root view is inflated once and reused when
 * updateItems rebuilds the item rows.
 */
public class MenuPanel {

    /**
     * Called by hide just before the panel is made invisible.
     */
    public static interface DismissListener {
        void onDismiss();
    }

    private ViewGroup rootView;
    private TextView titleView;
    private LinearLayout itemsContainer;
    private LinearLayout infoContainer;
    private Context context;

    /**
     * A private copy, so later changes to the caller's list do not affect the menu until
     * updateItems is called.
     */
    private List<MenuItem> items = new ArrayList<MenuItem>();
    private int titleRes;

    /**
     * Read once in the constructor and applied as the root's size when show first attaches it.
     */
    private int screenWidth;
    private int screenHeight;

    private View.OnClickListener itemClickListener = null;
    private DismissListener dismissListener = null;

    public MenuPanel(Context context, int titleRes, List<MenuItem> items, View.OnClickListener itemClickListener) {
        this.context = context;
        this.titleRes = titleRes;
        if (items != null) {
            this.items.addAll(items);
        }
        this.itemClickListener = itemClickListener;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        init();
    }

    private void init() {
        populate();
    }

    /**
     * Runs from the constructor and from updateItems; the null checks look up each child view only
     * once, and the else branches clear the rows and info left by the previous call, so rows never
     * pile up.
     */
    private void populate() {
        if (rootView == null) {
            rootView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.menu_layout, null);
            rootView.setOnKeyListener(keyListener);
        }

        if (titleView == null) {
            titleView = (TextView) rootView.findViewById(R.id.menu_title);
        }
        titleView.setText(titleRes);

        if (itemsContainer == null) {
            itemsContainer = (LinearLayout) rootView.findViewById(R.id.menu_items_container);
        } else {
            itemsContainer.removeAllViews();
        }

        if (infoContainer == null) {
            infoContainer = (LinearLayout) rootView.findViewById(R.id.menu_info_container);
            infoContainer.setBackgroundResource(R.drawable.menu_info_bg);
            infoContainer.setFocusable(true);
            infoContainer.setEnabled(true);
            infoContainer.setOnKeyListener(keyListener);
        } else {
            infoContainer.removeAllViews();
        }

        // Every rebuild shows the item list and hides the info area.
        itemsContainer.setVisibility(View.VISIBLE);
        infoContainer.setVisibility(View.GONE);

        // Index, not id, of the row to focus; if several items are marked, the last one wins, and
        // if none is marked the first row gets focus.
        int focusedId = 0;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = items.get(i);
            MenuItemViewBase view = new MenuItemView(context, item);
            if (item.initiallyFocused) {
                focusedId = i;
            }

            // Three items get top, middle and bottom; a single item gets the top background
            // because index 0 is checked first.
            int bg;
            if (i == 0) {
                bg = R.drawable.menu_item_top_bg;
            } else if (i == items.size() - 1) {
                bg = R.drawable.menu_item_bottom_bg;
            } else {
                bg = R.drawable.menu_item_middle_bg;
            }
            view.setBackgroundResource(bg);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    context.getResources().getDimensionPixelSize(R.dimen.menu_item_width),
                    itemsContainer.getResources().getDimensionPixelSize(R.dimen.menu_item_height)
            );
            params.gravity = Gravity.CENTER;
            // The bottom margin only goes between rows, so the last row has none.
            if (i != items.size() - 1) {
                params.setMargins(0, 0, 0, itemsContainer.getResources().getDimensionPixelSize(R.dimen.menu_item_margin_botom));
            }
            view.setFocusable(true);
            view.setClickable(true);
            view.setOnClickListener(itemClickListener);
            view.setOnKeyListener(keyListener);
            itemsContainer.addView(view, params);

            // Relies on MenuItemView having set each row's id to its item's id. Down points to the
            // next row and up to the previous one, while the first and last rows point to
            // themselves so focus cannot leave the list vertically. Forward, left and right always
            // stay on the row. Item ids should be distinct, because a lookup by a shared id cannot
            // tell rows apart.
            view.setNextFocusDownId(i == (items.size() - 1) ? view.getId() : items.get(i + 1).id);
            view.setNextFocusUpId(i == 0 ? view.getId() : items.get(i - 1).id);
            view.setNextFocusForwardId(view.getId());
            view.setNextFocusLeftId(view.getId());
            view.setNextFocusRightId(view.getId());
        }
        View candidateView = itemsContainer.getChildAt(focusedId);
        // With no items there is no row to focus.
        if (candidateView != null) {
            candidateView.requestFocus();
        }
    }

    /**
     * Returns false for every key, so nothing is consumed and default key handling still runs.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            return false;
        }
    };

    public void hide() {
        if (rootView != null) {
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * After addView the root has layout params, because adding a view without params gives it
     * default ones, so they can be resized to the stored screen size.
     */
    public void show(ViewGroup parent) {
        if (rootView != null) {
            if (rootView.getParent() == null) {
                parent.addView(rootView);
                ViewGroup.LayoutParams params = rootView.getLayoutParams();
                params.width = screenWidth;
                params.height = screenHeight;
                rootView.setLayoutParams(params);
            } else {
                rootView.setVisibility(View.VISIBLE);
            }
            rootView.requestFocus();
        }
    }

    /**
     * A null list leaves the menu unchanged and returns false; an empty list removes all rows and
     * leaves no row focused.
     */
    public boolean updateItems(List<MenuItem> items, String updateInfo) {
        if (items == null) {
            return false;
        }
        this.items.clear();
        this.items.addAll(items);
        populate();
        return true;
    }

    /**
     * True only while the root is visible; hide sets it to GONE and show sets it back.
     */
    public boolean isShowing() {
        return rootView != null && rootView.getVisibility() == View.VISIBLE;
    }
}
