/*
 * Shows a modal single-choice list of years counting down from the current year and passes the
 * tapped year to an optional callback. showYearPicker builds an AlertDialog whose rows come from
 * an adapter that maps each row position to the current year minus that position; the click
 * handler applies the inverse mapping to turn the tapped index back into a year. Each row keeps a
 * holder that gives the row matching selectedYear a different color and font. The soft keyboard is
 * hidden just before the dialog is shown.
 */
package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;

public class YearPickerDialog {

    public void showYearPicker(@NonNull Activity activity,
                               @NonNull int selectedYear,
                               @Nullable YearPickerDialog.YearPickerCallback callback) {

        final int currentYear = bfgUtils.getCurrentYear();
        AlertDialog.Builder birthYearSelectionDialogBuilder = new AlertDialog.Builder(activity);

        // The initially checked index uses the same mapping as the adapter: if selectedYear is
        // three years before the current year, row 3 starts checked.
        birthYearSelectionDialogBuilder.setSingleChoiceItems(new YearPickerListViewAdapter(activity, selectedYear), (currentYear - selectedYear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Which is the tapped row index, so row 0 yields the current year and row 10
                // yields ten years earlier.
                int selectedYear = currentYear - which;
                if (callback != null)
                    callback.onYearPicked(selectedYear);
                // Dismissing after the callback means a single tap both reports the year and
                // closes the dialog.
                dialogInterface.dismiss();
            }
        });

        bfgMontserratSemiBoldViews.bfgMontserratSemiBoldTextView titleView = new bfgMontserratSemiBoldViews.bfgMontserratSemiBoldTextView(activity);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        titleView.setPadding((int)activity.getResources().getDimension(R.dimen.year_picker_title_padding_left), (int)activity.getResources().getDimension(R.dimen.year_picker_title_padding_top), 0, 0);
        titleView.setText(activity.getResources().getString(R.string.pick_birth_year_title));
        // The title size, in sp, comes from a constant declared on the adapter class.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, YearPickerListViewAdapter.BFG_DEFAULT_YEAR_PICKER_TITLE_TEXT_SIZE);
        titleView.setTextColor(ContextCompat.getColor(activity, R.color.black));
        birthYearSelectionDialogBuilder.setCustomTitle(titleView);

        // The keyboard is hidden before show() so it does not stay over the list.
        bfgKeyboardUtils.hideSoftKeyboard(activity);
        birthYearSelectionDialogBuilder.show();

    }

    private class YearPickerListViewAdapter extends ArrayAdapter<String> {

        private final Context mContext;
        private final int mSelectedYear;
        private final int mCurrentYear;
        /**
         * With 99 rows, the oldest year offered is the current year minus 98.
         */
        private static final int BFG_YEAR_RANGE = 99;
        public static final float BFG_DEFAULT_YEAR_PICKER_TITLE_TEXT_SIZE = 21.0F;

        public YearPickerListViewAdapter(Context context, int selectedYear) {
            // The array only sets the row count; its entries stay null because getView builds each
            // label from the position, not from the array.
            super(context, R.layout.bfg_year_picker_item, new String[BFG_YEAR_RANGE]); // There are only 99 years listed
            // The current year is read here separately from showYearPicker's own read, and both
            // position-to-year mappings depend on these two reads agreeing.
            mCurrentYear = bfgUtils.getCurrentYear();
            mContext = context;
            mSelectedYear = selectedYear;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Position 0 maps to the current year, and position 5 maps to five years earlier.
            final int currentYear = mCurrentYear - position;
            YearLabelItem yearLabelItem;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.bfg_year_picker_item, parent, false);

                yearLabelItem = new YearLabelItem(mContext, convertView.findViewById(R.id.year_label));
                // Storing the holder as the view's tag lets recycled rows skip findViewById on
                // later binds.
                convertView.setTag(yearLabelItem);
            } else {
                yearLabelItem = (YearLabelItem) convertView.getTag();
            }

            yearLabelItem.setText(Integer.toString(currentYear));
            // This runs on every bind, so a recycled row that was previously highlighted is reset
            // to the unselected style.
            yearLabelItem.setSelected(mSelectedYear == currentYear);

            return convertView;
        }

        private class YearLabelItem {

            private static final String BFG_BOLD_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Bold.ttf";
            private static final String BFG_MEDIUM_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Medium.ttf";

            final TextView yearLabel;
            final Context mContext;

            public YearLabelItem(Context context, TextView yearLabel) {
                mContext = context;
                this.yearLabel = yearLabel;
            }

            public void setText(String text) {
                yearLabel.setText(text);
            }

            /**
             * Both branches set the color and the typeface, so neither style carries over from an
             * earlier bind; each call loads the font again from the app's assets.
             */
            public void setSelected(boolean isSelected) {
                if (isSelected) {
                    yearLabel.setTextColor(ContextCompat.getColor(mContext, R.color.selected_year_label));
                    Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), BFG_BOLD_FONT_FILE_PATH);
                    yearLabel.setTypeface(typeface);
                } else {
                    yearLabel.setTextColor(ContextCompat.getColor(mContext, R.color.unselected_year_label));
                    Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), BFG_MEDIUM_FONT_FILE_PATH);
                    yearLabel.setTypeface(typeface);
                }
            }

        }

    }

    /**
     * Receives the year computed from the tapped row; a null callback is allowed, and the dialog
     * still closes after the tap.
     */
    public interface YearPickerCallback {

        void onYearPicked(int year);
    }

}
