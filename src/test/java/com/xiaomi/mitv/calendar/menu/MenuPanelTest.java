/*
 * Shows a MenuPanel in a frame set as the activity's content view. It checks that rows follow the
 * list order, that the first row takes focus and that D-pad focus stays inside the menu. It also
 * checks that clicks reach the listener with the item's id as the view id, and that updateItems
 * rebuilds the rows in the same container.
 */
package com.xiaomi.mitv.calendar.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.calendar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuPanelTest {

    @Test
    public void showsItemsAndClickReachesListenerWithItemId() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        final List<Integer> clicked = new ArrayList<>();
        // The third MenuItem argument becomes the row's view id. The listener receives the clicked
        // view, so clicked collects those ids.
        MenuPanel panel = new MenuPanel(activity, R.string.menu_title_default, Arrays.asList(
                new MenuItem(R.drawable.menu_accredit_icon, "authorize", 2, 0),
                new MenuItem(R.drawable.menu_qr_code_icon, "qr", 1, 0)),
                v -> clicked.add(v.getId()));
        panel.show(root);
        assertTrue(panel.isShowing());

        LinearLayout items = root.findViewById(R.id.menu_items_container);
        assertEquals(2, items.getChildCount());
        assertEquals("qr", ((TextView) items.getChildAt(1).findViewById(R.id.menu_item_name)).getText());
        // The arrow is visible for this two-item menu but gone for the single item set below.
        assertEquals(View.VISIBLE, items.getChildAt(1).findViewById(R.id.menu_item_arrow).getVisibility());
        assertTrue(items.getChildAt(0).isFocused());
        // up from the top item and down from the bottom one stay inside the menu
        assertEquals(2, items.getChildAt(0).getNextFocusUpId());
        assertEquals(1, items.getChildAt(0).getNextFocusDownId());
        assertEquals(1, items.getChildAt(1).getNextFocusDownId());

        items.getChildAt(1).performClick();
        assertEquals(Arrays.asList(1), clicked);

        // The same container is reused, so the earlier items reference sees the new rows. A null
        // listener is accepted here.
        panel.updateItems(Arrays.asList(new MenuItem(R.drawable.menu_qr_code_icon, "only", 7, 0)), null);
        assertEquals(1, items.getChildCount());
        assertEquals(View.GONE, items.getChildAt(0).findViewById(R.id.menu_item_arrow).getVisibility());
        panel.updateItems(new ArrayList<MenuItem>(), null);
        // An empty list leaves the container with no rows at all.
        assertEquals(0, items.getChildCount());
        panel.hide();
        assertFalse(panel.isShowing());
    }
}
