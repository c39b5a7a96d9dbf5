/*
 * Checks camera, storage and phone-state permissions, and requests camera or storage permission on
 * the Unity activity, reporting the outcome through one stored callback. Each request stores its
 * callback and request code in static fields. It then installs a handler on KnittensMainActivity
 * that forwards results to HandleRequestPermissionsResult and calls
 * ActivityCompat.requestPermissions. Only one request can be pending: a second one overwrites the
 * first one's callback and code.
 */
package com.quadato.knittensinternal;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public class KnittensPermissions {
    private final static int CAMERA_PERMISSION_REQUEST_CODE = 1101;
    private final static int PHONE_STATE_PERMISSION_REQUEST_CODE = 1102;
    private final static int STORAGE_PERMISSION_REQUEST_CODE = 1103;

    /**
     * Starts at 0 and holds the last request's code; results carrying any other code are ignored.
     */
    private static int CurrentRequestCode = 0;

    private static KnittensPermissionsCallback Callback;

    public static boolean HasCameraPermission() {

        // Checked against Unity's current activity; GRANTED means true, anything else means false.
        int hasCameraPermission = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.CAMERA);
        return hasCameraPermission == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean HasWriteStoragePermission() {

        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean HasReadPhoneStatePermission() {

        int hasPhoneStateReadPermission = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.READ_PHONE_STATE);
        return hasPhoneStateReadPermission == PackageManager.PERMISSION_GRANTED;
    }

    public static void RequestCameraPermission(KnittensPermissionsCallback callback) {
        Callback = callback;
        CurrentRequestCode = CAMERA_PERMISSION_REQUEST_CODE;

        KnittensMainActivity activity = KnittensMainActivity.currentInstance();
        // Replaces any earlier handler, so the activity forwards to whichever request came last.
        activity.permisssionsHandler = new KnittensPermissionsHandler() {
            @Override
            public void Handle(int requestCode, String[] permissions, int[] grantResults) {
                HandleRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        };
        // The result arrives later through the handler installed above, not as a return value.
        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
    }

    public static void RequestStoragePermission(KnittensPermissionsCallback callback) {
        Callback = callback;
        CurrentRequestCode = STORAGE_PERMISSION_REQUEST_CODE;

        KnittensMainActivity activity = KnittensMainActivity.currentInstance();
        activity.permisssionsHandler = new KnittensPermissionsHandler() {
            @Override
            public void Handle(int requestCode, String[] permissions, int[] grantResults) {
                HandleRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        };
        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
    }

    /**
     * Each request asks for one permission, so only the first grant result is read. An empty
     * array, as from an interrupted request, is reported as denial.
     */
    public static void HandleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CurrentRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (Callback != null) {
                    Callback.onComplete(true);
                }
            } else {
                if (Callback != null) {
                    Callback.onComplete(false);
                }
            }
        }
    }
}
