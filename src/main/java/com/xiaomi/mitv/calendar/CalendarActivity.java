/*
 * Main month screen of the TV calendar. It hosts a month fragment and a date fragment from its
 * layout, a background manager, and buttons for today, a holiday date picker and the event list.
 * Cloud calendar authorization links several paths: a first-launch dialog, the menu's toggle item
 * and the cloud-open result all end in setAuthorizationState, which gets true only when a cloud
 * account exists and its calendar is enabled. The MENU key builds and shows a menu panel, onResume
 * turns on and requests calendar sync for the account, and a first-focus guide bubble points at
 * today's cell. Enterprise devices skip the events button, the authorization dialog and menu item,
 * sync and the guide.
 */
package com.xiaomi.mitv.calendar;

import android.accounts.Account;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.mitv.calendar.config.AuthorizeEvent;
import com.xiaomi.mitv.calendar.config.Event;
import com.xiaomi.mitv.calendar.menu.MenuItem;
import com.xiaomi.mitv.calendar.menu.MenuPanel;
import com.xiaomi.mitv.calendar.month.DateFragment;
import com.xiaomi.mitv.calendar.month.MonthFragment;
import com.xiaomi.mitv.calendar.month.ShowEventListActivity;
import com.xiaomi.mitv.calendar.resources.LocalizedStrings;
import com.xiaomi.mitv.calendar.tracking.ActivityTracker;
import com.xiaomi.mitv.calendar.util.AccountUtil;
import com.xiaomi.mitv.calendar.util.CalendarUtil;
import com.xiaomi.mitv.calendar.util.PreinstallUtils;
import com.xiaomi.mitv.calendar.util.ReportUtil;
import com.xiaomi.mitv.commonwidget.dialog.DialogModuleFragment;
import com.xiaomi.mitv.commonwidget.dialog.DialogModuleImplInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import miui.accounts.ExtraAccountManager;

public class CalendarActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Public static build identifier, written into the startup log banner in onCreate.
     */
    public static long buildNumber = 2307251142L;

    /**
     * The event's contents are not read; authorization is recomputed from the account checks, the
     * same expression onActivityResult uses.
     */
    @Override
    protected void handleEvent(Event event) {
        if(event instanceof AuthorizeEvent){
            setAuthorizationState(AccountUtil.hasCloudAccount(CalendarActivity.this) && AccountUtil.isCloudCalendarEnabled(CalendarActivity.this));
        }
    }

    /**
     * Dialog asking the user to authorize cloud calendar access, shown at most once from onCreate.
     */
    public static class AuthorizeDialog extends DialogModuleFragment implements DialogModuleImplInterface{

        /**
         * Reads the four dialog strings from the given activity's resources; the two leading
         * arguments are left null.
         */
        public static AuthorizeDialog create(Activity activity){
            return newInstance(AuthorizeDialog.class,
                    null,
                    null,
                    activity.getString(R.string.authorize_dialog_title),
                    activity.getString(R.string.request_authorize),
                    activity.getString(R.string.authorize_dialog_positive),
                    activity.getString(R.string.authorize_dialog_negative));
        }

        @Override
        public void onSingle(Bundle args) {

        }

        @Override
        public void onPositive(Bundle args) {
            // The fragment may be detached or its activity finishing when the button fires, so the
            // cloud-open flow starts only on a live activity, while dismiss runs either way.
            if(getActivity() != null && !getActivity().isFinishing()) {
                AccountUtil.startCloudOpen(getActivity());
            }
            dismiss();


        }

        @Override
        public void onNegative(Bundle args) {
            dismiss();
        }

        @Override
        public void onDismiss(Bundle args) {

        }

        @Override
        public void showDialog(FragmentManager manager) {
            show(manager, "CAL-AuthorizeDialog");
        }

    }

    Calendar currentDate = Calendar.getInstance();
    /**
     * Static, so the value from the latest onCreate is shared by all instances and read by
     * buildMenu, onResume and onWindowFocusChanged.
     */
    public static boolean isEnterprise;
    ViewGroup showBackground;
    TextView versionText;
    MonthFragment monthFragment;
    DateFragment dateFragment;
    View holidaysButton, eventsButton, todayButton;
    private ViewGroup rootBackground;
    BackgroundManager calendarBackground;
    HolidayPickerDialog holidayPickerDialog;
    /**
     * Launch time taken from the time_stamp intent extra, or the current time when that extra is
     * absent.
     */
    public long timeStamp;

    private MenuPanel calendarMenu;
    /**
     * Posted to the decor view from onKeyDown; the item list is rebuilt on every run so the
     * authorization label reflects the current state before the panel shows.
     */
    private Runnable showMenuRunnable = new Runnable() {
        @Override
        public void run() {
            buildMenu();
            calendarMenu.show(rootBackground);
            ReportUtil.reportMenuDisplay();
        }
    };

    /**
     * BaseActivity registers this screen for events before onCreate looks the fragments up, so
     * either may still be null here.
     */
    private void setAuthorizationState(boolean authorized){
        if (monthFragment != null) {
            monthFragment.setMonthViewEnabled(authorized);
        }

        if(dateFragment != null){
            dateFragment.updateEventsVisibility(authorized);
        }
    }

    /**
     * Builds the dialog once; later calls do nothing. Android N and newer, and anything before
     * Lollipop, use the CustomizedAlertDialog style, while Lollipop up to N uses
     * Customized21AlertDialog. All three branches share the same callback, which moves the month
     * view to the chosen date and reloads its events.
     */
    private void createHolidayPicker() {
        if (holidayPickerDialog == null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                holidayPickerDialog = new HolidayPickerDialog(this, R.style.CustomizedAlertDialog,
                        new HolidayPickerDialog.OnDateChangedListener() {

                            @Override
                            public void onDateChanged(int year, int month, int day) {
                                Log.i("CAL-CalendarAct", "HolidayPickerDialog.OnDateSetListener.onDataSet, ymd = "+year+"/"+month+"/"+day);
                                monthFragment.setDate(year, month, day);
                                monthFragment.loadEvents();
                            }
                        }
                );
            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                holidayPickerDialog = new HolidayPickerDialog(this, R.style.Customized21AlertDialog,
                        new HolidayPickerDialog.OnDateChangedListener() {

                            @Override
                            public void onDateChanged(int year, int month, int day) {
                                Log.i("CAL-CalendarAct", "HolidayPickerDialog.OnDateSetListener.onDataSet, ymd = "+year+"/"+month+"/"+day);
                                monthFragment.setDate(year, month, day);
                                monthFragment.loadEvents();
                            }
                        }
                );
            }else{
                holidayPickerDialog = new HolidayPickerDialog(this, R.style.CustomizedAlertDialog,
                        new HolidayPickerDialog.OnDateChangedListener() {

                            @Override
                            public void onDateChanged(int year, int month, int day) {
                                Log.i("CAL-CalendarAct", "HolidayPickerDialog.OnDateSetListener.onDataSet, ymd = "+year+"/"+month+"/"+day);
                                monthFragment.setDate(year, month, day);
                                monthFragment.loadEvents();
                            }
                        }
                );
            }
        }
    }
    /**
     * Reused list, cleared and refilled by buildMenu and handed to the panel.
     */
    private List<MenuItem> menuItems = new ArrayList<>();
    /**
     * The authorization item (id 2) is added only off enterprise devices with a cloud account and
     * a supported account app. Its label is un-authorize when the cloud calendar is enabled and
     * authorize otherwise. The QR code item (id 1) is always added. The third MenuItem argument
     * matches the ids the click listener switches on.
     */
    private void buildMenu(){
        menuItems.clear();
        if(!isEnterprise){
            if(AccountUtil.hasCloudAccount(this) && AccountUtil.isAccountAppSupported(this)){
                if(AccountUtil.isCloudCalendarEnabled(this)){
                    String unAuthorize = getResources().getString(R.string.un_authorize);
                    menuItems.add(new MenuItem(R.drawable.menu_accredit_icon,unAuthorize,2,1));
                }else{
                    String doAuthorize = getResources().getString(R.string.authorize);
                    menuItems.add(new MenuItem(R.drawable.menu_accredit_icon,doAuthorize,2,1));
                }
            }
        }
        String wechat = getResources().getString(R.string.menu_item_qr_code_txt);
        menuItems.add(new MenuItem(R.drawable.menu_qr_code_icon,wechat,1,1));

        // The panel and its listener are created once; later builds only swap the item list, so
        // the listener reads live account state rather than captured values.
        if(calendarMenu == null){
            calendarMenu = new MenuPanel(this, R.string.menu_title_default, menuItems, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case 1:
                            QRCoderActivity.start(CalendarActivity.this);
                            calendarMenu.hide();
                            ReportUtil.reportMenuItemClickWechatQrCode();
                            break;
                        case 2:
                            // When the calendar is enabled it is disabled locally and the views
                            // are locked at once; otherwise the cloud-open flow starts and its
                            // outcome arrives through onActivityResult.
                            if(AccountUtil.isCloudCalendarEnabled(CalendarActivity.this)){
                                AccountUtil.setCloudCalendarDisabled(CalendarActivity.this);
                                setAuthorizationState(false);
                                Toast.makeText(CalendarActivity.this, R.string.authorize_has_been_canceled, Toast.LENGTH_SHORT).show();
                            }else{
                                AccountUtil.startCloudOpen(CalendarActivity.this);
                            }
                            calendarMenu.hide();
                            ReportUtil.reportMenuItemClickDoOrUnAuthorize();
                    }
                }
            });
        }else{
            calendarMenu.updateItems(menuItems,null);
        }
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Only the package name is taken from the ComponentName. A versionName of 2.1 with code 35
     * gives "2.1(35)"; any lookup failure yields null.
     */
    public String getVersionString(Context context) {
        ComponentName comp = new ComponentName(context, context.getClass());
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            return pinfo.versionName + "(" + pinfo.versionCode + ")";
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Forwards the date to the BackgroundManager built in onCreate, so it must not be called
     * before onCreate.
     */
    public void setSelectedDate(Calendar date) {
        calendarBackground.setBackgroundByDate(date);
    }

    /**
     * Relies on onCreate having found the today button.
     */
    public void focusToday() { todayButton.requestFocus(); }

    /**
     * Replaces the base handling rather than extending it: on the cloud-open request code the
     * authorization state is refreshed directly, and no AuthorizeEvent is posted from here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100001) {
            setAuthorizationState(AccountUtil.hasCloudAccount(this) && AccountUtil.isCloudCalendarEnabled(this));
        }
    }

    /**
     * Finishes directly; onKeyDown consumes BACK while the menu is open, so this only runs when
     * the menu is closed or absent.
     */
    @Override
    public void onBackPressed(){
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Jumps to the current moment and reloads the month's events.
            case R.id.todayButton:
                monthFragment.setDateMillis(Calendar.getInstance().getTimeInMillis());
                monthFragment.loadEvents();
                ReportUtil.reportClickToday();
                break;
            case R.id.holidaysButton:
                // The picker is built lazily on first use.
                if (holidayPickerDialog == null) {
                    Log.i("CAL-CalendarAct", "onClick, mHoliayPickerDialog = null, create it now.");
                    createHolidayPicker();
                }
                // Styling and sizing come after show(). The background depends on the SDK: a
                // PreinstallUtils resource on N and newer, translucent black from Lollipop up to
                // N, and a drawable before that. Then the decor's minimum size and the window
                // layout are set to the full display metrics so the dialog covers the screen.
                if (holidayPickerDialog != null) {
                    holidayPickerDialog.show();
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        holidayPickerDialog.getWindow().getDecorView().setBackgroundResource(PreinstallUtils.getBackgroundResource());
                    }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        holidayPickerDialog.getWindow().getDecorView().setBackgroundColor(0x30000000);
                    }else{
                        holidayPickerDialog.getWindow().getDecorView().setBackgroundResource(R.drawable.back);
                    }
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    holidayPickerDialog.getWindow().getDecorView().setMinimumWidth(dm.widthPixels);
                    holidayPickerDialog.getWindow().setLayout(dm.widthPixels,dm.heightPixels);
                    holidayPickerDialog.getWindow().getDecorView().setMinimumHeight(dm.heightPixels);
                    ReportUtil.reportClickHoliday();
                }
                break;
            case R.id.eventsButton:
                Intent intent = new Intent(this, ShowEventListActivity.class);
                startActivity(intent);
                ReportUtil.reportClickSchedule();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity.onCreate has already set the theme and registered for events before
        // anything here runs.
        super.onCreate(savedInstanceState);
        Log.i("CAL-CalendarAct", "onCreate");

        currentDate.setTimeInMillis(System.currentTimeMillis());

        LocalizedStrings.getInstance().setResources(getApplicationContext().getResources());

        ActivityTracker.getInstance().addActivity(this);
        String fromWhere = "home";
        Intent intent = getIntent();
        // fromWhere stays "home" unless extra_from is non-empty; timeStamp defaults to now when
        // time_stamp is missing.
        if(intent != null){
            String extraFrom = intent.getStringExtra("extra_from");
            if (extraFrom != null && !extraFrom.equals("")) {
                fromWhere = extraFrom;
            }
            timeStamp = intent.getLongExtra("time_stamp", System.currentTimeMillis());
        }

        ReportUtil.reportLaunchMainActivity(fromWhere);
        setContentView(R.layout.activity_calendar);
        showBackground = (ViewGroup)findViewById(R.id.bg_show);
        calendarBackground = new BackgroundManager(this, showBackground);

        rootBackground = (ViewGroup)findViewById(R.id.bg);
        holidaysButton = findViewById(R.id.holidaysButton);
        todayButton = findViewById(R.id.todayButton);

        holidaysButton.setOnClickListener(this);
        todayButton.setOnClickListener(this);

        monthFragment = (MonthFragment)getFragmentManager().findFragmentById(R.id.monthfrag);
        dateFragment = (DateFragment)getFragmentManager().findFragmentById(R.id.datefrag);

        versionText = (TextView) findViewById(R.id.version);
        eventsButton = findViewById(R.id.eventsButton);
        // On enterprise TVs the events button is hidden and gets no click listener.
        isEnterprise = CalendarUtil.isEnterpriseTV(this);
        if(isEnterprise){
            eventsButton.setVisibility(View.GONE);
        }else {
            eventsButton.setOnClickListener(this);
        }

        // Fallbacks used only in the log banner if the package lookup throws.
        String versionName = "1.0";
        int versionCode = 1;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("CAL-CalendarAct","onCreate, ");
        Log.i("CAL-CalendarAct","onCreate, +=====================================================================================+");
        Log.i("CAL-CalendarAct","onCreate, | " + buildNumber + ", version = " + versionName + "/" + versionCode +", enterprise  = "+isEnterprise);
        Log.i("CAL-CalendarAct","onCreate, +=====================================================================================+");
        Log.i("CAL-CalendarAct","onCreate, ");

        // Off enterprise devices, the dialog appears when the account app is supported and
        // show_authorize_dialog is still false, and the flag is set right after. If the account
        // app is unsupported the flag stays false, so a later launch can still show the dialog.
        // Enterprise devices only set the flag, so they never see it.
        if(!isEnterprise) {
            if(AccountUtil.isAccountAppSupported(this) && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_authorize_dialog", false)) {
                AuthorizeDialog.create(this).showDialog(getFragmentManager());
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("show_authorize_dialog",true).apply();
            }
        }else{
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("show_authorize_dialog",true).apply();
        }

        // Reports one of three account states: no cloud account, account with the calendar
        // enabled, or account without it.
        if(!AccountUtil.hasCloudAccount(this)){
            ReportUtil.reportAccountStatusNotLogin();
        }else if(AccountUtil.isCloudCalendarEnabled(this)){
            ReportUtil.reportAccountStatusDoneAuthorize();
        }else{
            ReportUtil.reportAccountStatusNotAuthorize();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // MENU is always consumed. An open menu ignores it; otherwise any pending show is removed
        // before posting, so repeated presses before the queue runs build and show the menu once.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if(calendarMenu != null && calendarMenu.isShowing()){
                return true;
            }
            getWindow().getDecorView().removeCallbacks(showMenuRunnable);
            getWindow().getDecorView().post(showMenuRunnable);
            return true;
        }

        // BACK first closes an open menu; with no menu showing it falls through to the default
        // handling, which reaches onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(calendarMenu != null && calendarMenu.isShowing()){
                calendarMenu.hide();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("CAL-CalendarAct","onResume, enterprise = "+isEnterprise);
        // Enterprise devices skip sync and leave the events button gone, as onCreate set it.
        if(!isEnterprise) {
            Account xiaomiAccount = ExtraAccountManager.getXiaomiAccount(CalendarActivity.this);
            // Start sync
            if (xiaomiAccount != null) {
                Log.i("CAL-CalendarAct", "onResume(), account:" + xiaomiAccount + ", requestSync()");
                // Turns on automatic sync for the calendar authority, and the global master
                // switch, when either is off. Then it asks for an immediate sync with the
                // sync_no_delay extra.
                boolean canSync = ContentResolver.getSyncAutomatically(xiaomiAccount, "com.android.provider.calendar");
                boolean canSyncMain = ContentResolver.getMasterSyncAutomatically();
                Log.i("CAL-CalendarAct", "onResume(), before, canSync:" + canSync + ", canSyncMain:" + canSyncMain);

                if (!canSync) {
                    ContentResolver.setSyncAutomatically(xiaomiAccount, "com.android.provider.calendar", true);
                }
                if (!canSyncMain) {
                    ContentResolver.setMasterSyncAutomatically(true);
                }
                Log.i("CAL-CalendarAct", "onResume(), after, canSync:" + canSync + ", canSyncMain:" + canSyncMain);

                Bundle bundle = new Bundle();
                bundle.putBoolean("sync_no_delay", true);
                ContentResolver.requestSync(xiaomiAccount, "com.android.provider.calendar", bundle);
                // With an account the events button is always usable; without one it is shown only
                // when the account app is supported.
                eventsButton.setVisibility(View.VISIBLE);
                eventsButton.setEnabled(true);
                eventsButton.setClickable(true);
            }else {
                if(!AccountUtil.isAccountAppSupported(this)){
                    Log.i("CAL-CalendarAct", "onResume(), set Events GONE");
                    eventsButton.setVisibility(View.GONE);
                    eventsButton.setEnabled(false);
                    eventsButton.setClickable(false);
                }else{
                    Log.i("CAL-CalendarAct", "onResume(), set Events VISIBLE");
                    eventsButton.setVisibility(View.VISIBLE);
                    eventsButton.setEnabled(true);
                    eventsButton.setClickable(true);
                }
            }
        }

        // Update version TextView
        versionText.setText(getResources().getString(R.string.version_txt, getVersionString(getApplicationContext())));
        Log.i("CAL-CalendarAct","onResume, completed.");
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // First-run guide, shown only off enterprise devices: a bubble is placed near the cell
        // tagged as today and hidden after 5 seconds.
        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isguided",false)){
            if(!isEnterprise){
                View today = findViewById(R.id.monthView).findViewWithTag("THIS VIEW IS TODAY");
                int [] location = new int[2];
                // If no view carries the today tag, isguided stays false and the guide is retried
                // on the next focus change.
                if(today != null) {
                    today.getLocationOnScreen(location);
                    Log.i("CAL-CalendarAct", "location location[0]:" + location[0] + ", location[1]:" + location[1]);
                    final TextView view = new TextView(this);
                    view.setText(R.string.calendar_guide);
                    view.setTextColor(Color.BLACK);
                    view.setTextSize(10);
                    view.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
                    view.setBackgroundResource(R.drawable.bg_calendar_guide);

                    view.setGravity(Gravity.CENTER_VERTICAL);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    // Margins are the cell's screen position plus fixed pixel offsets, smaller on
                    // TV density. A cell at (400, 300) gives a left margin of 332 and a top margin
                    // of 370 on a TV-density screen, and 295 and 400 elsewhere.
                    layoutParams.setMargins(location[0] + (dm.densityDpi == DisplayMetrics.DENSITY_TV ? -68 : -105), location[1] + (dm.densityDpi == DisplayMetrics.DENSITY_TV ? 70 : 100), 0, 0);
                    rootBackground.addView(view, layoutParams);
                    // The flag is set as soon as the bubble is added, so the bubble does not
                    // reappear even if the screen closes within the 5 seconds.
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isguided",true).apply();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(View.GONE);
                        }
                    }, 5000);
                }
            }
        }
    }
}
