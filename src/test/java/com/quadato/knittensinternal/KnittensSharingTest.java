/*
 * Robolectric tests of KnittensSharing. Text and photos go out as a send intent wrapped in a
 * chooser started for a result, photos as content URIs of the app's FileProvider with read access
 * granted. Saving to the album first asks for storage and reports its outcome as an Integer result
 * code. Started activities and permission requests are read back from the activity's shadow.
 */
package com.quadato.knittensinternal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class KnittensSharingTest {
    private KnittensMainActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(KnittensMainActivity.class).setup().get();
    }

    @Test
    public void sharedTextGoesToTheChooserAndItsResultReportsDone() {
        AtomicReference<Boolean> shared = new AtomicReference<>();
        KnittensSharing.ShareText("Look at my kitten", "Share with", shared::set);

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult below finds this request by its intent, and the result goes back under
        // request code 1771.
        assertEquals(1771, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The send intent sits inside the chooser as EXTRA_INTENT.
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look at my kitten", send.getStringExtra(Intent.EXTRA_TEXT));

        // Even a cancelled chooser reports the share as done: the callback gets TRUE for
        // RESULT_CANCELED.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        assertEquals(Boolean.TRUE, shared.get());
    }

    @Test
    public void sharedPhotoIsAContentUriOfTheFileProvider() throws Exception {
        // One photo in internal and one in app-specific external storage, so the FileProvider has
        // to map both folders to give a content URI for each.
        for (File folder : new File[]{activity.getFilesDir(), activity.getExternalFilesDir(null)}) {
            File photo = new File(folder, "kitten.png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                out.write(new byte[]{1, 2, 3});
            }
            // The callback may be null; this test passes none.
            KnittensSharing.SharePhoto(photo.getPath(), "Share with", null);

            Intent send = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", uri.getScheme());
            assertEquals("com.quadato.knittensinternal.fileprovider", uri.getAuthority());
            // The read grant lets the receiving app open the content URI.
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertEquals("image/*", send.getType());
        }
    }

    @Test
    public void savingPhotoAsksForStorageAndReportsDenialOrUnreadableFile() {
        List<Integer> results = new ArrayList<>();
        String missingPhoto = new File(activity.getFilesDir(), "missing.png").getPath();

        // First attempt: storage is not held, so a request is made, and the denial answered below
        // reports PERMISSION_DENIED.
        KnittensSharing.SavePhotoToAlbum(missingPhoto, results::add);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        // Second attempt: with the permission granted the save goes ahead, and the file that was
        // never written reports ERROR.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        KnittensSharing.SavePhotoToAlbum(missingPhoto, results::add);

        // Exactly two results, in call order; any extra callback would fail this.
        assertEquals(List.of(KnittensSharing.SAVE_PHOTO_RESULT_PERMISSION_DENIED, KnittensSharing.SAVE_PHOTO_RESULT_ERROR), results);
    }
}
