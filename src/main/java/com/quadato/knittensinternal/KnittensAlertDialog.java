/*
 * Shows a non-cancellable alert with one confirm button over Unity's current activity, built on
 * the UI thread, and calls the callback's onConfirm when that button is pressed.
 */
package com.quadato.knittensinternal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

public class KnittensAlertDialog
{
	public static void showAlert(String title, String msg, String okButton, final KnittensAlertDialogCallback callback)
	{
		final Activity currActivity = UnityPlayer.currentActivity;

		currActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(currActivity);
				adb.setTitle(title);
				adb.setIcon(android.R.drawable.ic_dialog_alert);
				// With cancelling off, back presses and outside taps cannot dismiss the dialog, so
				// the positive button is the only way to close it.
				adb.setCancelable(false);
				adb.setMessage(msg);
				adb.setPositiveButton(okButton, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						callback.onConfirm();
					}
				});

				adb.create().show();

			}

		});
	}
}
