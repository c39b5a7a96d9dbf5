/*
 * Robolectric tests of KnittensPermissions: a camera or storage request asks the activity for
 * exactly that one permission, and the activity's onRequestPermissionsResult hands a Boolean to
 * the callback. Results are fed in by calling that method directly with the request code the
 * shadow recorded, so grant, denial, an empty interrupted result and a foreign request code can
 * each be set up.
 */
package com.quadato.knittensinternal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class KnittensPermissionsTest {
    private KnittensMainActivity activity;
    /**
     * Holds the callback's last answer; null means the callback has not been called.
     */
    private final AtomicReference<Boolean> answer = new AtomicReference<>();

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(KnittensMainActivity.class).setup().get();
    }

    @Test
    public void cameraRequestHandsTheUsersGrantToTheCallback() {
        // A fresh Robolectric app holds no camera permission.
        assertFalse(KnittensPermissions.HasCameraPermission());

        KnittensPermissions.RequestCameraPermission(answer::set);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The permission is also granted on the application shadow, so the HasCameraPermission
        // check at the end sees it held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(Boolean.TRUE, answer.get());
        assertTrue(KnittensPermissions.HasCameraPermission());
    }

    @Test
    public void storageRequestDeniedOrInterruptedIsFalse() {
        KnittensPermissions.RequestStoragePermission(answer::set);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Boolean.FALSE, answer.get());

        // Resetting to null shows the next FALSE comes from this call: empty arrays, as when a
        // request is interrupted, also count as a refusal.
        answer.set(null);
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertEquals(Boolean.FALSE, answer.get());
        assertFalse(KnittensPermissions.HasWriteStoragePermission());
    }

    @Test
    public void resultOfAnotherRequestIsIgnored() {
        KnittensPermissions.RequestCameraPermission(answer::set);
        int cameraRequest = shadowOf(activity).getLastRequestedPermission().requestCode;

        // A request code one above the camera request, carrying another permission, must leave the
        // callback uncalled and grant nothing.
        activity.onRequestPermissionsResult(cameraRequest + 1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(answer.get());
        assertFalse(KnittensPermissions.HasReadPhoneStatePermission());
    }
}
