/*
 * Shows a horizontal row of horoscope signs and, for the picked sign, its title, date, four star
 * ratings and description. The constructor does all the work. It finds the views and wires the
 * list to a HoroscopeAdapter with a selection callback and a click callback. It then scrolls to
 * the sign stored under "selectedhoroscope" and loads the card data into cardItems and the
 * parallel extraSchemas list. Both callbacks map a sign to a card by matching its simpleName
 * against each extra's referId, then use that index in both lists; selection only updates the
 * views, while a click also writes the choice to the default shared preferences.
 */
package com.xiaomi.mitv.calendar.month;

import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.xiaomi.mitv.calendar.CalendarApplication;
import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.horoscope.SelectionListener;
import com.xiaomi.mitv.calendar.horoscope.list.HoroscopeAdapter;
import com.xiaomi.mitv.calendar.horoscope.card.CustomCardItemSchema;
import com.xiaomi.mitv.calendar.horoscope.card.CustomCardSchema;
import com.xiaomi.mitv.calendar.horoscope.card.CustomCardSchemaUtil;
import com.xiaomi.mitv.calendar.horoscope.card.HoroscopeInfo;
import com.xiaomi.mitv.calendar.horoscope.card.HoroscopeItemExtraSchema;
import com.xiaomi.mitv.calendar.horoscope.card.HoroscopeUtils;
import com.xiaomi.mitv.calendar.util.CalendarUtil;

import java.util.ArrayList;
import java.util.List;

public class ConstellationHolder extends DayDetailViewHolder {
    /**
     * Entry i describes cardItems entry i, since both come from the same loop. The entry is null
     * when that card's extra could not be parsed.
     */
    protected List<HoroscopeItemExtraSchema> extraSchemas = new ArrayList<>();
    private HorizontalGridView horoscopeList;

    /**
     * Cards of the loaded schema. This stays null when no schema or item list is available, and
     * then both callbacks return early.
     */
    private List<CustomCardItemSchema> cardItems;
    private CustomCardSchema cardSchema;
    private HoroscopeAdapter selectionAdapter;
    private SelectionListener selectListener;
    /**
     * Sign list read once from HoroscopeUtils in the constructor; positions reported by the
     * adapter index into it.
     */
    private List<HoroscopeInfo> horoscopeInfos;

    private TextView nameView, dateView, descriptionView;
    private RatingBar loveRating, comprehensiveRating, financialRating, workingRating;

    public ConstellationHolder(View itemView) {
        super(itemView);
        horoscopeList = (HorizontalGridView) itemView.findViewById(R.id.horoscope_horizontal_list);
        nameView = (TextView) itemView.findViewById(R.id.horoscope_name);
        dateView = (TextView) itemView.findViewById(R.id.time_range);
        comprehensiveRating = (RatingBar) itemView.findViewById(R.id.comprehensive_rating);
        loveRating = (RatingBar) itemView.findViewById(R.id.love_rating);
        financialRating = (RatingBar) itemView.findViewById(R.id.financial_rating);
        workingRating = (RatingBar) itemView.findViewById(R.id.working_rating);
        descriptionView = (TextView) itemView.findViewById(R.id.description);

        // A single row whose height follows its items.
        horoscopeList.setNumRows(1);
        horoscopeList.setRowHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

        // Children may draw outside the padding and the list bounds, and both horizontal edges
        // fade over 90 pixels.
        horoscopeList.setClipToPadding(false);
        horoscopeList.setClipChildren(false);
        horoscopeList.setFadingLeftEdge(true);
        horoscopeList.setFadingLeftEdgeLength(90);
        horoscopeList.setFadingRightEdge(true);
        horoscopeList.setFadingRightEdgeLength(90);
        horoscopeList.setHorizontalFadingEdgeEnabled(true);
        horoscopeList.setFadingEdgeLength(90);
        horoscopeList.setHorizontalFadingEdgeEnabled(true);
        horoscopeList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                       RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every item gets the horoscope_list_decoration size on its left, top and bottom,
                // and only the last item also gets it on its right. With that size d and three
                // items, the row shows d before the first item, d between neighbours and d after
                // the last, so gaps between items are not doubled.
                final int defaultSpace = itemView.getResources()
                        .getDimensionPixelSize(R.dimen.horoscope_list_decoration);
                outRect.left = defaultSpace;
                outRect.top = defaultSpace;
                outRect.bottom = defaultSpace;
                if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                    outRect.right = defaultSpace;
                }
            }
        });

        // Runs when the adapter reports a selected position; it only refreshes the detail views
        // and stores nothing.
        selectListener = new SelectionListener() {
            @Override
            public void onSelected(int position) {
                // Nothing can be shown until both the sign list and the extras exist.
                if (horoscopeInfos == null || horoscopeInfos.isEmpty()
                        || extraSchemas == null) return;
                HoroscopeInfo info = horoscopeInfos.get(position);
                // Finds the card whose extra refers to this sign, skipping null extras. When none
                // matches, index stays 0 and the first card is shown. For example, if the sign's
                // simpleName equals the referId of extraSchemas entry 3, then cardItems entry 3
                // supplies the title and description.
                int index = 0;
                for (int i = 0; i < extraSchemas.size(); ++i) {
                    if (extraSchemas.get(i) != null
                            && extraSchemas.get(i).referId.equals(info.simpleName)) {
                        index = i;
                        break;
                    }
                }

                if (cardItems == null || cardItems.isEmpty()) return;
                CustomCardItemSchema itemSchema = cardItems.get(index);
                // The bound check covers an extraSchemas list shorter than cardItems; a null extra
                // here leaves all four ratings at 0.
                HoroscopeItemExtraSchema itemExtraSchema =
                        (index < extraSchemas.size()) ? extraSchemas.get(index) : null;

                nameView.setText(itemSchema.title);
                dateView.setText(info.date);

                // An absent or empty index string gives a rating of 0; otherwise the string is
                // parsed as a float, so "4" sets the bar to 4.
                float comprehensiveValue = (itemExtraSchema != null && CalendarUtil
                        .isNotEmpty(itemExtraSchema.ComprehensiveIndex)) ?
                        Float.parseFloat(itemExtraSchema.ComprehensiveIndex) : 0f;
                comprehensiveRating.setRating(comprehensiveValue);

                float loveValue = (itemExtraSchema != null && CalendarUtil
                        .isNotEmpty(itemExtraSchema.LoveIndex)) ?
                        Float.parseFloat(itemExtraSchema.LoveIndex) : 0f;
                loveRating.setRating(loveValue);

                float financialValue = (itemExtraSchema != null && CalendarUtil
                        .isNotEmpty(itemExtraSchema.FinancialIndex)) ?
                        Float.parseFloat(itemExtraSchema.FinancialIndex) : 0f;
                financialRating.setRating(financialValue);

                float workingValue = (itemExtraSchema != null && CalendarUtil
                        .isNotEmpty(itemExtraSchema.WorkingIndex)) ?
                        Float.parseFloat(itemExtraSchema.WorkingIndex) : 0f;
                workingRating.setRating(workingValue);

                descriptionView.setText(itemSchema.description);
            }
        };

        // Handles a click on a sign in the row. It resolves the sign's card the same way
        // onSelected does and stores the sign and its values in the default shared preferences. Of
        // these keys, the constructor reads back only "selectedhoroscope".
        selectionAdapter = new HoroscopeAdapter(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked view's tag holds its position in horoscopeInfos, and a negative tag
                // ends the handler.
                final int position = (Integer) view.getTag();
                Log.i("CAL-ViewHolderConstell", "===> SelectionViewAdapter.onClick, "
                        + "position = " + position);
                if (position < 0) {
                    return;
                }

                if (horoscopeInfos == null) {
                    Log.i("CAL-ViewHolderConstell",
                            "===> SelectionViewAdapter.onClick, horoscopeInfos = null, return!");
                    return;
                }

                if (extraSchemas == null) {
                    Log.i("CAL-ViewHolderConstell",
                            "===> SelectionViewAdapter.onClick, itemExtraSchemas = null, return!");
                    return;
                }

                if (cardItems == null || cardItems.isEmpty()) {
                    Log.i("CAL-ViewHolderConstell",
                            "===> SelectionViewAdapter.onClick, cardItemSchemas = null, return!");
                    return;
                }

                // The sign's name is written first; the null check below then only stops the card
                // lookup and the writes that follow.
                PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext())
                        .edit().putString("selectedhoroscope",
                        horoscopeInfos.get(position).simpleName).apply();
                if (horoscopeInfos.get(position).simpleName == null) {
                    return;
                }
                // Same lookup as in onSelected: j stays 0, the first card, when no non-null extra
                // has a matching referId.
                int j = 0;
                for (int i = 0; i < extraSchemas.size(); i++) {
                    if (extraSchemas.get(i) != null && extraSchemas.get(i).referId
                            .equals(horoscopeInfos.get(position).simpleName))
                    {
                        j = i;
                        break;
                    }
                }
                CustomCardItemSchema itemSchema = cardItems.get(j);
                HoroscopeItemExtraSchema itemExtraSchema =
                        (j < extraSchemas.size()) ? extraSchemas.get(j) : null;
                // The chosen sign's title and four indices are stored under separate keys, each
                // through its own apply(). As in onSelected, an absent or empty index counts as 0.
                PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext())
                        .edit().putString("constellationtitle", itemSchema.title)
                        .apply();
                PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext())
                        .edit().putFloat("comprehensiveindex", (itemExtraSchema != null
                        && CalendarUtil.isNotEmpty(itemExtraSchema.ComprehensiveIndex)) ?
                        Float.parseFloat(itemExtraSchema.ComprehensiveIndex) : 0f).apply();
                PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext())
                        .edit().putFloat("loveindex", (itemExtraSchema != null && CalendarUtil
                        .isNotEmpty(itemExtraSchema.LoveIndex)) ?
                        Float.parseFloat(itemExtraSchema.LoveIndex) : 0f).apply();
                PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext())
                        .edit().putFloat("financialindex", (itemExtraSchema != null && CalendarUtil
                        .isNotEmpty(itemExtraSchema.FinancialIndex)) ?
                        Float.parseFloat(itemExtraSchema.FinancialIndex) : 0f).apply();
                PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext())
                        .edit().putFloat("workingindex", (itemExtraSchema != null && CalendarUtil
                        .isNotEmpty(itemExtraSchema.WorkingIndex)) ?
                        Float.parseFloat(itemExtraSchema.WorkingIndex) : 0f).apply();
            }
        }, selectListener);

        horoscopeList.setAdapter(selectionAdapter);
        // Restores the sign last chosen by a click. The row scrolls to the first entry whose
        // simpleName equals the stored name; when no entry matches, it does not scroll.
        horoscopeInfos = HoroscopeUtils.getInstance().getHoroscopeInfo();
        String selected = PreferenceManager.getDefaultSharedPreferences(
                CalendarApplication.getContext())
                .getString("selectedhoroscope", "");
        for (int i = 0; i < horoscopeInfos.size(); i++) {
            if (horoscopeInfos.get(i).simpleName.equals(selected)) {
                horoscopeList.scrollToPosition(i);
                break;
            }
        }

        // For Horoscope detail
        if (CustomCardSchemaUtil.getCustomCardSchema() == null) {
            String jsonstring = PreferenceManager.getDefaultSharedPreferences(
                    CalendarApplication.getContext())
                    .getString("horoscopejsonstring", "");
            cardSchema = TextUtils.isEmpty(jsonstring) ? null :
                    new Gson().fromJson(jsonstring, CustomCardSchema.class);
            if (cardSchema != null) {
                cardItems = cardSchema.itemList;
                if (cardItems != null) {
                    for (CustomCardItemSchema cardItemSchema : cardItems) {
                        try {
                            // Each card's extra is turned back into text and parsed again as a
                            // HoroscopeItemExtraSchema.
                            HoroscopeItemExtraSchema item =
                                    new Gson().fromJson(cardItemSchema.extra.toString(),
                                HoroscopeItemExtraSchema.class);
                            extraSchemas.add(item);
                        } catch (Exception e) {
                            // A card whose extra fails to parse keeps a null entry, so the later
                            // cards stay aligned with cardItems.
                            extraSchemas.add(null);
                        }
                    }
                }
            }
        } else {
            // Here each card's own extraSchema field is added in order, null or not, which keeps
            // extraSchemas aligned with cardItems.
            cardSchema = CustomCardSchemaUtil.getCustomCardSchema();
            if (cardSchema != null) {
                cardItems = cardSchema.itemList;
                if (cardItems != null) {
                    for (CustomCardItemSchema cardItemSchema : cardItems) {
                        try {
                            extraSchemas.add(cardItemSchema.extraSchema);
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * All views are filled by the constructor and the callbacks, so binding a NewDayItem changes
     * nothing in this holder.
     */
    @Override
    public void bind(DayDetailViewHolder holder, NewDayItem item) {

    }
}
