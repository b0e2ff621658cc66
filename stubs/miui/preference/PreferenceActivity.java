/*
 * Stand-in for the platform's themed miui.preference.PreferenceActivity: the framework's
 * PreferenceActivity as it is.
 */
package miui.preference;

public class PreferenceActivity extends android.preference.PreferenceActivity {
}
