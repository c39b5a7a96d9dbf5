package com.telvator.bfglib.bfgutils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class bfgKeyboardUtils
{
    /**
     * Hides the soft keyboard from the activity's focused view, if it has one.
     */
    public static void hideSoftKeyboard(Activity activity)
    {
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }
}
