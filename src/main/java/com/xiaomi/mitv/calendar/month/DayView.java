/*
 * Draws one day cell of a month grid: the solar day number centred above a lunar or holiday label,
 * an optional work or free marker near the top-right corner, and an optional event dot. Callers
 * set the cell up through the setters. Each onDraw reads those fields and picks the background,
 * colors and dot from the today, holiday and plain-day cases, checked in that order. A holiday
 * name is matched to a background drawable by comparing it with localized strings, once, in
 * setHoliday. Pixel offsets differ between TV density and every other density.
 */
package com.xiaomi.mitv.calendar.month;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.util.FontHelper;
import com.xiaomi.mitv.calendar.util.LunarUtils;

/**
 * The cell handles no clicks itself. Selection comes from the standard View selected state, which
 * enlarges both texts by two pixels and usually adds a highlight background with white text.
 */
public class DayView extends View {
    private static final String TAG = "DayView";

    /**
     * Label drawn under the number. setLunarNumber fills it from the lunar day, but setSolarNumber
     * overwrites it from the solar day, so the lunar setter has to run after the solar one.
     */
    String lunarText;
    /**
     * Loaded once in initPaints and drawn only for a today cell that is selected.
     */
    Drawable todayBackground;
    /**
     * Reassigned on every onDraw by whichever today, holiday or plain-day branch runs, so it is
     * always set before the event dot is drawn.
     */
    Drawable dotDrawable;

    private int selectedTextColor;
    /**
     * Base sizes in whole pixels, read from dimension resources in initPaints.
     */
    int labelTextSize;
    int numberTextSize;
    /**
     * Base sizes plus two pixels, used while the view is selected.
     */
    int selectedLabelTextSize;
    int selectedNumberTextSize;
    /**
     * Label color for an unselected current-month day that is neither today nor a holiday; also
     * used for an unselected today cell.
     */
    private int labelColor;
    /**
     * Grey-out color for both texts and the work/free markers of days outside the current month.
     */
    private int disableColor;
    /**
     * Day of month to print, defaulting to 1. A value of zero or less makes onDraw draw nothing at
     * all.
     */
    int solarNumber = 1;
    private int numColor;
    /**
     * Number color of an unselected today cell, whose label keeps labelColor.
     */
    private int todayColor;
    /**
     * When non-null, drawn instead of lunarText as the label.
     */
    String holidayName = null;
    /**
     * Bit flags read by onDraw: a value of exactly 1 shows the work marker, and any other value
     * with bit 2 set shows the free marker. addState ORs bits in and setState replaces them.
     */
    int state = 0;
    /**
     * Label color of an unselected holiday in the current month.
     */
    private int holidayColor;
    private int workColor;
    private int freeColor;
    /**
     * labelPaint is reset to this color after the labels are drawn; the work and free branches
     * then set their own color before drawing a marker.
     */
    private int transColor;
    /**
     * When true, onDraw uses the today styling even if isHoliday is also set.
     */
    boolean today;
    /**
     * False greys the texts and markers out. It also suppresses the holiday background, but not
     * the plain selected highlight.
     */
    boolean currentMonth;
    Paint labelPaint;
    Paint numberPaint;
    /**
     * Set up like numberPaint but never given the custom typeface, and always sized to
     * selectedNumberTextSize in onDraw, so the measured number height, and with it the vertical
     * layout, stays the same whether or not the cell is selected.
     */
    Paint measurePaint;

    /**
     * Reused output rectangles for getTextBounds, so no Rect is allocated per draw.
     */
    private Rect numberBounds = new Rect();
    private Rect labelBounds = new Rect();
    /**
     * Background drawable for the holiday, resolved by setHoliday from the text before the first
     * space in the name.
     */
    private int holidayIconRes;
    /**
     * Chooses the holiday branch in onDraw; the holiday background itself comes from
     * holidayIconRes.
     */
    boolean isHoliday;
    /**
     * Captured when the view is constructed. Its densityDpi chooses between the TV pixel offsets
     * and the other ones in every drawing step.
     */
    private DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

    /**
     * When true, onDraw returns before drawing anything.
     */
    boolean notShow;
    /**
     * The event dot is drawn only when this and authorized are both true.
     */
    boolean hasEvent;
    private boolean authorized;

    public DayView(Context context) {
        this(context, null);
    }

    public DayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so paints, colors and sizes are read from resources once per
     * view.
     */
    public DayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Compares the name with localized holiday and solar-term strings in a fixed order and returns
     * the drawable for the first match. Both Christmas strings share one drawable. A null name, or
     * one that matches nothing, falls through to btn_today_pressed, the same background a plain
     * selected day gets. Each test loads its string from resources again, so later matches cost
     * more lookups.
     */
    private int holidayIconFor(String holiday) {
        // The first eleven tests guard with a null check and the rest with TextUtils.isEmpty; for
        // a null name every test is false either way.
        return holiday != null && holiday.equals(getResources().getString(R.string.autumn_equinox)) ? R.drawable.btn_qiufen_pressed : holiday != null && holiday.equals(getResources().getString(R.string.the_mid_autumn_festival)) ? R.drawable.btn_zhongqiu_pressed : holiday != null && holiday.equals(getResources().getString(R.string.national_day)) ? R.drawable.btn_guoqing_pressed : holiday != null && holiday.equals(getResources().getString(R.string.cold_dews)) ? R.drawable.btn_hanlu_pressed : holiday != null && holiday.equals(getResources().getString(R.string.hoar_frost_falls)) ? R.drawable.btn_shuangjiang_pressed : holiday != null && holiday.equals(getResources().getString(R.string.winter_begins)) ? R.drawable.btn_lidong_pressed : holiday != null && holiday.equals(getResources().getString(R.string.halloween)) ? R.drawable.btn_halloween_pressed : holiday != null && holiday.equals(getResources().getString(R.string.light_snow)) ? R.drawable.btn_xiaoxue_pressed : holiday != null && holiday.equals(getResources().getString(R.string.heavy_snow)) ? R.drawable.btn_daxue_pressed : holiday != null && holiday.equals(getResources().getString(R.string.the_double_ninth_festival)) ? R.drawable.btn_chongyang_pressed : holiday != null && holiday.equals(getResources().getString(R.string.thanksgiving)) ?
                R.drawable.btn_thanksgiving_pressed
                : !TextUtils.isEmpty(holiday) && (holiday
                .equals(getResources().getString(R.string.christmas_eve)) || holiday.equals(getResources().getString(R.string.christmas_day)))
                ? R.drawable.btn_pinganye_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources().getString(R.string.the_lantern_festival))
                ? R.drawable.btn_yuanxiao_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources().getString(R.string.slight_cold))
                ? R.drawable.btn_xiaohan_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources().getString(R.string.great_cold))
                ? R.drawable.btn_dahan_pressed
                : !TextUtils.isEmpty(holiday) && holiday
                .equals(getResources().getString(R.string.winter_solstice)) ? R.drawable.btn_dongzhi_pressed
                : !TextUtils.isEmpty(holiday) && holiday
                .equals(getResources().getString(R.string.the_laba_festival)) ? R.drawable.btn_laba_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources()
                .getString(R.string.spring_begins)) ? R.drawable.btn_lichun_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources()
                .getString(R.string.the_rains)) ? R.drawable.btn_yushui_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources()
                .getString(R.string.white_dews)) ? R.drawable.btn_bailu_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources()
                .getString(R.string.the_eve_of_the_spring_festival)) ? R.drawable.btn_chuxi_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources()
                .getString(R.string.stopping_the_heat)) ? R.drawable.btn_chushu_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources()
                .getString(R.string.vernal_equinox)) ? R.drawable.btn_chunfen_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources()
                .getString(R.string.great_heat)) ? R.drawable.btn_dashu_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources()
                .getString(R.string.grain_rain)) ? R.drawable.btn_guyu_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources()
                .getString(R.string.autumn_begins)) ? R.drawable.btn_liqiu_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources().getString(R.string.summer_begins))
                ? R.drawable.btn_lixia_pressed
                : !TextUtils.isEmpty(holiday) && holiday
                .equals(getResources().getString(R.string.grain_in_ear)) ? R.drawable.btn_mangzhong_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources()
                .getString(R.string.summer_solstice))
                ? R.drawable.btn_xiazhi_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources()
                .getString(R.string.grain_buds)) ? R.drawable.btn_xiaoman_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources()
                .getString(R.string.slight_heat)) ? R.drawable.btn_xiaoshu_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources()
                .getString(R.string.valentines_day)) ? R.drawable.btn_valentine_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources()
                .getString(R.string.new_years_day)) ? R.drawable.btn_yuandan_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources()
                .getString(R.string.clear_and_bright)) ? R.drawable.btn_qingming_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources()
                .getString(R.string.labour_day)) ? R.drawable.btn_laborday_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources()
                .getString(R.string.childrens_day)) ? R.drawable.btn_ertong_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources()
                .getString(R.string.the_dragon_boat_festival)) ? R.drawable.btn_duanwu_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources()
                .getString(R.string.the_spring_festival)) ? R.drawable.btn_chunjie_pressed
                : !TextUtils.isEmpty(holiday) && holiday.equals(getResources()
                .getString(R.string.insects_awaken))
                ? R.drawable.btn_jingzhe_pressed : R.drawable.btn_today_pressed
                ;
    }

    /**
     * Draws the background for the full holidayName using the same table as holidayIconFor,
     * without the first-word trimming that setHoliday applies. onDraw calls it only when
     * holidayIconRes is -1.
     */
    private void drawHoliday(DisplayMetrics resolution, Canvas canvas) {

        drawScaledDrawable(
                resolution, 
                canvas, 
                holidayName != null && holidayName.equals(getResources()
                        .getString(R.string.autumn_equinox)) ? R.drawable.btn_qiufen_pressed : holidayName != null && holidayName.equals(getResources().getString(R.string.the_mid_autumn_festival)) ? R.drawable.btn_zhongqiu_pressed : holidayName != null && holidayName.equals(getResources().getString(R.string.national_day)) ? R.drawable.btn_guoqing_pressed : holidayName != null && holidayName.equals(getResources().getString(R.string.cold_dews)) ? R.drawable.btn_hanlu_pressed : holidayName != null && holidayName.equals(getResources().getString(R.string.hoar_frost_falls)) ? R.drawable.btn_shuangjiang_pressed : holidayName != null && holidayName.equals(getResources().getString(R.string.winter_begins)) ? R.drawable.btn_lidong_pressed : holidayName != null && holidayName.equals(getResources().getString(R.string.halloween)) ? R.drawable.btn_halloween_pressed : holidayName != null && holidayName.equals(getResources().getString(R.string.light_snow)) ? R.drawable.btn_xiaoxue_pressed : holidayName != null && holidayName.equals(getResources().getString(R.string.heavy_snow)) ? R.drawable.btn_daxue_pressed : holidayName != null && holidayName.equals(getResources().getString(R.string.the_double_ninth_festival)) ? R.drawable.btn_chongyang_pressed : holidayName != null && holidayName.equals(getResources().getString(R.string.thanksgiving)) ?
                                R.drawable.btn_thanksgiving_pressed
                                : !TextUtils.isEmpty(holidayName) && (holidayName
                                        .equals(getResources().getString(R.string.christmas_eve)) || holidayName
                                        .equals(getResources().getString(R.string.christmas_day)))
                                        ? R.drawable.btn_pinganye_pressed
                                        : !TextUtils.isEmpty(holidayName) && holidayName.equals(getResources()
                                                .getString(R.string.the_lantern_festival))
                                                ? R.drawable.btn_yuanxiao_pressed
                                                : !TextUtils.isEmpty(holidayName) && holidayName.equals(getResources()
                                                        .getString(R.string.slight_cold))
                                                        ? R.drawable.btn_xiaohan_pressed
                                                        : !TextUtils.isEmpty(holidayName) && holidayName.equals(getResources()
                                                                .getString(R.string.great_cold))
                                                                ? R.drawable.btn_dahan_pressed
                                                                : !TextUtils.isEmpty(holidayName) && holidayName
                                                                        .equals(getResources().getString(R.string.winter_solstice))
                                                                        ? R.drawable.btn_dongzhi_pressed
                                                                        : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                .equals(getResources().getString(R.string.the_laba_festival))
                                                                                ? R.drawable.btn_laba_pressed
                                                                                : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                        .equals(getResources().getString(R.string.spring_begins))
                                                                                        ? R.drawable.btn_lichun_pressed
                                                                                        : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                .equals(getResources().getString(R.string.the_rains))
                                                                                                ? R.drawable.btn_yushui_pressed
                                                                                                : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                        .equals(getResources().getString(R.string.white_dews))
                                                                                                        ? R.drawable.btn_bailu_pressed
                                                                                                        : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                                .equals(getResources().getString(R.string.the_eve_of_the_spring_festival))
                                                                                                                ? R.drawable.btn_chuxi_pressed
                                                                                                                : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                                        .equals(getResources().getString(R.string.stopping_the_heat))
                                                                                                                        ? R.drawable.btn_chushu_pressed
                                                                                                                        : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                                                .equals(getResources().getString(R.string.vernal_equinox))
                                                                                                                                ? R.drawable.btn_chunfen_pressed
                                                                                                                                : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                                                        .equals(getResources().getString(R.string.great_heat))
                                                                                                                                        ? R.drawable.btn_dashu_pressed
                                                                                                                                        : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                                                                .equals(getResources().getString(R.string.grain_rain))
                                                                                                                                                ? R.drawable.btn_guyu_pressed
                                                                                                                                                : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                                                                        .equals(getResources().getString(R.string.autumn_begins))
                                                                                                                                                        ? R.drawable.btn_liqiu_pressed
                                                                                                                                                        : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                                                                                .equals(getResources().getString(R.string.summer_begins))
                                                                                                                                                                ? R.drawable.btn_lixia_pressed
                                                                                                                                                                : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                                                                                        .equals(getResources().getString(R.string.grain_in_ear))
                                                                                                                                                                        ? R.drawable.btn_mangzhong_pressed
                                                                                                                                                                        : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                                                                                                .equals(getResources().getString(R.string.summer_solstice))
                                                                                                                                                                                ? R.drawable.btn_xiazhi_pressed
                                                                                                                                                                                : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                                                                                                        .equals(getResources().getString(R.string.grain_buds))
                                                                                                                                                                                        ? R.drawable.btn_xiaoman_pressed
                                                                                                                                                                                        : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                                                                                                                .equals(getResources().getString(R.string.slight_heat))
                                                                                                                                                                                                ? R.drawable.btn_xiaoshu_pressed
                                                                                                                                                                                                : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                                                                                                                        .equals(getResources().getString(R.string.valentines_day))
                                                                                                                                                                                                        ? R.drawable.btn_valentine_pressed
                                                                                                                                                                                                        : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                                                                                                                                .equals(getResources().getString(R.string.new_years_day))
                                                                                                                                                                                                                ? R.drawable.btn_yuandan_pressed
                                                                                                                                                                                                                : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                                                                                                                                        .equals(getResources().getString(R.string.clear_and_bright))
                                                                                                                                                                                                                        ? R.drawable.btn_qingming_pressed
                                                                                                                                                                                                                        : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                                                                                                                                                .equals(getResources().getString(R.string.labour_day))
                                                                                                                                                                                                                                ? R.drawable.btn_laborday_pressed
                                                                                                                                                                                                                                : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                                                                                                                                                        .equals(getResources().getString(R.string.childrens_day))
                                                                                                                                                                                                                                        ? R.drawable.btn_ertong_pressed
                                                                                                                                                                                                                                        : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                                                                                                                                                                .equals(getResources().getString(R.string.the_dragon_boat_festival))
                                                                                                                                                                                                                                                ? R.drawable.btn_duanwu_pressed
                                                                                                                                                                                                                                                : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                                                                                                                                                                        .equals(getResources().getString(R.string.the_spring_festival))
                                                                                                                                                                                                                                                        ? R.drawable.btn_chunjie_pressed
                                                                                                                                                                                                                                                        : !TextUtils.isEmpty(holidayName) && holidayName
                                                                                                                                                                                                                                                                .equals(getResources().getString(R.string.insects_awaken))
                                                                                                                                                                                                                                                                ? R.drawable.btn_jingzhe_pressed
                                                                                                                                                                                                                                                                : R.drawable.btn_today_pressed);
               
    }

    /**
     * Stretches a drawable a few pixels past the view's left, top and right edges and further past
     * its bottom, so the highlight extends beyond the cell. Coordinates are local to the view,
     * because the canvas passed to onDraw starts at the view's top-left corner.
     */
    private void drawScaledDrawable(DisplayMetrics dm,
            Canvas canvas, int drawableRes) {
        // Loaded from resources on every call rather than cached.
        Drawable d = getResources().getDrawable(drawableRes);
        int left;
        int top;
        int right;
        int bottom;
        // On TV density, a 50x60 view gives bounds (-1, -4, 51, 84).
        if (dm.densityDpi == DisplayMetrics.DENSITY_TV) {
            left = -1;
            top = -4;
            right = getRight() - getLeft() + 1;
            bottom = getBottom() - getTop() + 24;
        } else {
            // Other densities use wider margins: the same 50x60 view gives bounds (-2, -9, 54,
            // 93).
            left = -2;
            top = -9;
            right = getRight() - getLeft() + 4;
            bottom = getBottom() - getTop() + 33;
        }
        d.setBounds(left, top, right, bottom);
        d.draw(canvas);
        
    }

    /**
     * Reads all colors and base text sizes from resources and builds the three paints. Afterwards
     * onDraw changes only their sizes and colors, so anything else set here, such as alignment,
     * fill style, boldness and typeface, holds for the life of the view.
     */
    void initPaints() {
        Resources res = getContext().getResources();

        numColor = getResources().getColor(R.color.day_num);
        selectedTextColor = getResources().getColor(android.R.color.white);
        labelColor = getResources().getColor(R.color.day_label);
        disableColor = getResources().getColor(R.color.day_disable);
        todayColor = getResources().getColor(R.color.today);
        holidayColor = getResources().getColor(R.color.holiday);
        workColor = getResources().getColor(R.color.day_work);
        freeColor = getResources().getColor(R.color.day_free);
        transColor = getResources().getColor(R.color.trans);
        labelTextSize = res.getDimensionPixelSize(R.dimen.day_label_text_size);
        numberTextSize = res.getDimensionPixelSize(R.dimen.day_num_text_size);

        // The base sizes are whole pixels, so selected text is exactly two pixels larger.
        selectedLabelTextSize = labelTextSize + 2;
        selectedNumberTextSize = numberTextSize + 2;
        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(labelColor);
        labelPaint.setTextSize(labelTextSize);
        // Center alignment makes the x passed to drawText the middle of the text; onDraw passes
        // half the view width.
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setStyle(Paint.Style.FILL);
        // Only the label is drawn fake-bold; the number stays regular.
        labelPaint.setFakeBoldText(true);

        numberPaint = new Paint();
        numberPaint.setAntiAlias(true);
        numberPaint.setTextSize(numberTextSize);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setStyle(Paint.Style.FILL);
        numberPaint.setFakeBoldText(false);
        numberPaint.setColor(numColor);
        measurePaint = new Paint();
        measurePaint.setAntiAlias(true);
        measurePaint.setTextSize(numberTextSize);
        measurePaint.setTextAlign(Paint.Align.CENTER);
        measurePaint.setStyle(Paint.Style.FILL);
        measurePaint.setFakeBoldText(false);
        measurePaint.setColor(numColor);
        Typeface tf;
        // If the font fails to load, the failure is logged and the number keeps the default
        // typeface.
        try {
            tf = FontHelper.loadTypeface(this.getContext());
            numberPaint.setTypeface(tf);
        } catch (Exception ex) {
            Log.d(TAG, "can't open font /system/fonts/MIUI_EX_Light.ttf");
        }
        // Only the today background is kept in a field; the other backgrounds are loaded during
        // each draw.
        todayBackground = getResources().getDrawable(R.drawable.btn_today_pressed);

        // The cell itself does not respond to clicks.
        setClickable(false);
    }

    /**
     * Merges bits into state instead of replacing it. With state 2, addState(1) gives 3, which
     * onDraw shows as free rather than work, because the work test needs state to equal 1 exactly.
     */
    public void addState(int state) {
        this.state = state | this.state;
    }

    /**
     * Sets the paint sizes and colors again on every pass, because the paints are fields that
     * earlier draws have changed. It then draws any background, centers the number and label as
     * one block, and adds the marker and the dot.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Returning before canvas.save leaves no save/restore pair open.
        if (solarNumber <= 0) {
            return;
        }
        if (notShow) {
            return;
        }
        // Paired with the restore at the end of the method.
        canvas.save();
        if (isSelected()) {
            labelPaint.setTextSize(selectedLabelTextSize);
            numberPaint.setTextSize(selectedNumberTextSize);
        } else {
            labelPaint.setTextSize(labelTextSize);
            numberPaint.setTextSize(numberTextSize);
        }
        // Set every time, because the measuring size has to match the selected number size
        // regardless of the selection state.
        measurePaint.setTextSize(selectedNumberTextSize);

        String sn = "" + solarNumber;
        // Only the first sn.length() characters are measured, which are the digits of the number;
        // the appended copy of the number only pads the string.
        measurePaint.getTextBounds(sn + solarNumber, 0, sn.length(), numberBounds);
        // Five pixels of spacing are added to each measured height before the block is centred.
        int numHeight = numberBounds.height() + 5;
        // The label height comes from as many leading label characters as the number has digits.
        // Appending the number keeps that end index inside the string when the label is shorter.
        labelPaint.getTextBounds(lunarText + solarNumber, 0, sn.length(), labelBounds);
        int lableHeight  = labelBounds.height() + 5;
        // Today comes before holiday styling. A today that is also a holiday gets the today colors
        // and background, but still shows the holiday name as its label.
        if (today) {
            if (isSelected()) {
                if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_TV) {
                    // Uses the same bounds that drawScaledDrawable computes for each density.
                    todayBackground.setBounds(-1, -4, getRight() - getLeft() + 1, getBottom()
                            - getTop() + 24);
                } else {
                    todayBackground.setBounds(-2, -9, getRight() - getLeft() + 4, getBottom()
                            - getTop()
                            + 33);
                }
                todayBackground.draw(canvas);
                labelPaint.setColor(selectedTextColor);
                numberPaint.setColor(selectedTextColor);
                dotDrawable = getResources().getDrawable(R.drawable.ic_date_dot_focus);
            } else {
                // An unselected today cell gets no background; only the number switches to
                // todayColor.
                dotDrawable = getResources().getDrawable(R.drawable.ic_date_dot_normal);
                labelPaint.setColor(labelColor);
                numberPaint.setColor(todayColor);
            }
            // Tags the view with a fixed string whenever it is drawn as today.
            this.setTag("THIS VIEW IS TODAY");
        } else if (isHoliday) {
            // A holiday outside the current month is drawn greyed out and gets no background, even
            // when selected.
            if (currentMonth) {
                if (isSelected()) {
                    // holidayIconRes comes from setHoliday. A value of -1 sends drawing to
                    // drawHoliday, which resolves the untrimmed name instead.
                    if (holidayIconRes != -1) {
                        drawScaledDrawable(displayMetrics, canvas, holidayIconRes);
                    } else {
                        drawHoliday(displayMetrics, canvas);
                    }
                    labelPaint.setColor(selectedTextColor);
                    numberPaint.setColor(selectedTextColor);
                    dotDrawable = getResources().getDrawable(R.drawable.ic_date_dot_focus);
                } else {
                    // An unselected holiday in the current month shows its label in holidayColor
                    // and its number in the normal color.
                    dotDrawable = getResources().getDrawable(R.drawable.ic_ca_dot_otherday);
                    labelPaint.setColor(holidayColor);
                    numberPaint.setColor(numColor);
                }
            } else {
                dotDrawable = getResources().getDrawable(R.drawable.ic_ca_dot_otherday);
                labelPaint.setColor(disableColor);
                numberPaint.setColor(disableColor);
            }
        } else {
            // Any selected plain day gets the default highlight, whether or not it is in the
            // current month.
            if (isSelected()) {
                drawScaledDrawable(displayMetrics, canvas,
                        R.drawable.btn_today_pressed);
            }

            if (currentMonth) {
                labelPaint.setColor(labelColor);
                numberPaint.setColor(numColor);
            } else {
                labelPaint.setColor(disableColor);
                numberPaint.setColor(disableColor);
            }

            // Plain days always get the other-day dot, selected or not.
            dotDrawable = getResources().getDrawable(R.drawable.ic_ca_dot_otherday);
        }

        // Example: for a 100 px tall view with number bounds 30 px high and label bounds 20 px
        // high, numHeight is 35, lableHeight is 25 and summaryHeight is 60. The number baseline is
        // then (100-60)/2+30 = 50 and the label baseline is 50+30 = 80.
        int summaryHeight = numHeight + lableHeight;
        canvas.drawText(sn, getWidth() / 2, (getHeight() - summaryHeight) / 2 + numberBounds.height(), numberPaint);
        // A holiday name, when set, replaces the lunar label.
        canvas.drawText(holidayName != null ? holidayName : lunarText, getWidth() / 2, getHeight() / 2 + summaryHeight / 2, labelPaint);
        labelPaint.setColor(transColor);
        // Exact comparison: a state of 3 skips this branch and shows the free marker instead.
        if (state == 1) {
            labelPaint.setColor(currentMonth ? workColor : disableColor);
            // The work and free markers sit at fixed offsets from the top-right corner: 23 px in
            // with baseline 15 on TV density, and 36 px in with baseline 27 elsewhere.
            if (displayMetrics.densityDpi != DisplayMetrics.DENSITY_TV) {
                canvas.drawText(getResources().getString(R.string.work), getWidth() - 36, 27, labelPaint);
            } else {
                canvas.drawText(getResources().getString(R.string.work), getWidth() - 23, 15, labelPaint);
            }

        } else if ((state & 2) != 0) {

            if (currentMonth) {
                // A selected free day in the current month uses the white selected color, like its
                // number and label.
                labelPaint.setColor(isSelected() ? selectedTextColor : freeColor);
            } else {
                labelPaint.setColor(disableColor);
            }

            if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_TV) {
                canvas.drawText(getResources().getString(R.string.free), getWidth() - 23, 15, labelPaint);
            } else {
                canvas.drawText(getResources().getString(R.string.free), getWidth() - 36, 27, labelPaint);
            }

        } 

        // dotDrawable was set by whichever branch ran above, so the dot matches the today,
        // selected or other-day case.
        if (hasEvent && authorized) {
            if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_TV) {
                // A fixed 8x8 box at the top of the cell, spanning x 41 to 49 on TV density and 62
                // to 70 elsewhere; it does not follow the view width.
                dotDrawable.setBounds(41, 0, 49, 8);
            } else {
                dotDrawable.setBounds(62, 4, 70, 12);
            }
            dotDrawable.draw(canvas);
        }
        // Restores the canvas state saved at the start of the draw.
        canvas.restore();
    }

    /**
     * Used together with hasEvent to gate the event dot. None of these setters call invalidate, so
     * a change appears only on the next redraw.
     */
    public void setAuthorize(boolean authorize) {
        this.authorized = authorize;
    }

    public void setCurrentMonth(boolean currentMonth) {
        this.currentMonth = currentMonth;
    }

    public void setHasEvent(boolean hasEvent) {
        this.hasEvent = hasEvent;
    }

    /**
     * Keeps the full name for the label but resolves the icon from the text before the first
     * space: for "A B" the label shows "A B" while the lookup uses "A". A null name leaves
     * holidayName null and yields the default background.
     */
    public void setHoliday(String holiday) {
        holidayName = holiday;
        String newHolidayName = holidayName;
        if (holidayName != null && holidayName.contains(" ")) {
            newHolidayName = holidayName.split(" ")[0];
        }
        holidayIconRes = holidayIconFor(newHolidayName);
    }

    public void setIsHoliday(boolean isHoliday) {
        this.isHoliday = isHoliday;
    }

    /**
     * Replaces the label with LunarUtils' text for the lunar day. Call it after setSolarNumber,
     * which overwrites the same field.
     */
    public void setLunarNumber(int lunarDay) {
        lunarText = LunarUtils.getDayLabel(getResources(), lunarDay);
    }

    public void setNotShow(boolean notShow) {
        this.notShow = notShow;
    }

    /**
     * Sets the printed number and also fills lunarText from the solar day through LunarUtils.
     */
    public void setSolarNumber(int solarDay) {
        solarNumber = solarDay;
        lunarText = LunarUtils.getDayLabel(getResources(), solarDay);
    }

    /**
     * Replaces all state bits, unlike addState.
     */
    public void setState(int state) {
        this.state = state;
    }

    public void setToday(boolean today) {
        this.today = today;
    }

}
