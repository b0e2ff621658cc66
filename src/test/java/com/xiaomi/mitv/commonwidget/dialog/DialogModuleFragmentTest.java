/*
 * Shows a DialogModuleImplFragment in an activity that implements the dialog's callback interface
 * and checks the dialog's texts and hidden parts. It then clicks the positive button and checks
 * that the host heard the click, then the dismiss, and that the fragment is gone.
 */
package com.xiaomi.mitv.commonwidget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.mitv.commonwidget.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogModuleFragmentTest {

    /**
     * Records each callback as a string, with the extras' "k" value where the callback reports it,
     * so order and arguments can be checked.
     */
    public static class HostActivity extends Activity implements DialogModuleImplFragment.IDialogModule {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onDismiss(Bundle extras) {
            calls.add("dismiss:" + extras.getString("k"));
        }

        @Override
        public void onPositiveClick(Bundle extras) {
            calls.add("positive:" + extras.getString("k"));
        }

        @Override
        public void onNegativeClick(Bundle extras) {
            calls.add("negative");
        }

        @Override
        public void onSingleClick(Bundle extras) {
            calls.add("single");
        }
    }

    @Test
    public void dialogShowsItsTextsAndAButtonReachesTheHostThenDismisses() {
        // setup() drives the activity through creation and resume, so it can host a dialog.
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        Bundle extras = new Bundle();
        extras.putString("k", "v");
        DialogModuleImplFragment dialog = DialogModuleImplFragment.newInstance(extras, null,
                "Title", "Some description", "Yes", "No");
        dialog.showDialog(activity.getFragmentManager());
        // Fragment transactions run on the main looper; idling it creates the dialog's view before
        // getView is called.
        shadowOf(Looper.getMainLooper()).idle();

        View root = dialog.getView();
        assertEquals("Title", ((TextView) root.findViewById(R.id.dialog_common_title)).getText().toString());
        assertEquals("Some description",
                ((TextView) root.findViewById(R.id.dialog_common_description)).getText().toString());
        TextView positive = root.findViewById(R.id.dialog_positive);
        assertEquals("Yes", positive.getText().toString());
        assertEquals("No", ((TextView) root.findViewById(R.id.dialog_negative)).getText().toString());
        // With both positive and negative texts given, the single button is expected hidden, and
        // so is the icon.
        assertEquals(View.GONE, root.findViewById(R.id.dialog_single).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.dialog_common_icon).getVisibility());

        // The click is handled on the main looper, which the next line runs.
        positive.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive click must come first; the dismiss only has to be among the recorded calls.
        assertEquals("positive:v", activity.calls.get(0));
        assertTrue(activity.calls.contains("dismiss:v"));
        // After dismissing, no fragment remains under the dialog's tag.
        assertNull(activity.getFragmentManager().findFragmentByTag(DialogModuleImplFragment.TAG));
    }
}
