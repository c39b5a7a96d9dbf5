/*
 * Shows YearPickerDialog on a started KnittensMainActivity and inspects its list. The list has 99
 * rows, from this year back to 98 years ago, with the given year checked and drawn in its own
 * colour and typeface. A tap passes the row's year to the callback and closes the dialog, or only
 * closes it when the callback is null.
 */
package com.telvator.bfglib.bfgutils.bfgViewUtils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quadato.knittensinternal.KnittensMainActivity;
import com.telvator.bfglib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class YearPickerDialogTest {
    /**
     * Row i holds thisYear - i, so the year 30 back sits at row 30 and the last row, 98, holds
     * thisYear - 98.
     */
    private final int thisYear = Calendar.getInstance().get(Calendar.YEAR);
    private KnittensMainActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(KnittensMainActivity.class).setup().get();
    }

    @Test
    public void listsNinetyNineYearsBackWithTheGivenOneMarkedAndATapPicksAndCloses() {
        AtomicInteger picked = new AtomicInteger();
        new YearPickerDialog().showYearPicker(activity, thisYear - 30, picked::set);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView years = dialog.getListView();
        ListAdapter adapter = years.getAdapter();

        assertEquals(99, adapter.getCount());
        assertEquals(30, years.getCheckedItemPosition());
        TextView newest = (TextView) adapter.getView(0, null, years);
        TextView given = (TextView) adapter.getView(30, null, years);
        // Passing row 0's view as the view to reuse checks that a recycled view is rebound with
        // row 98's text.
        TextView oldest = (TextView) adapter.getView(98, newest, years);
        assertEquals(String.valueOf(thisYear - 30), given.getText().toString());
        assertEquals(String.valueOf(thisYear - 98), oldest.getText().toString());
        assertEquals(activity.getColor(R.color.selected_year_label), given.getCurrentTextColor());
        assertEquals(activity.getColor(R.color.unselected_year_label), oldest.getCurrentTextColor());
        assertNotEquals(given.getTypeface(), oldest.getTypeface());

        // Clicked with row 30's view but position 5, and the picked year is thisYear - 5, so the
        // year comes from the position, not from the view.
        years.performItemClick(given, 5, 5);
        shadowOf(getMainLooper()).idle();
        assertEquals(thisYear - 5, picked.get());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutACallbackATapOnlyCloses() {
        new YearPickerDialog().showYearPicker(activity, thisYear, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        // No view and no callback: the tap must still close the dialog without calling anything.
        dialog.getListView().performItemClick(null, 3, 3);
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
