/*
 * Shares text or an image file through the system chooser and saves image files to the device
 * gallery, reporting back through callbacks. Each share call stores its callback in a static field
 * and installs a handler on KnittensMainActivity. That handler sends the chooser's activity result
 * to HandleSharingResult, which reports completion on the UI thread. Saving checks the storage
 * permission first, requests it through KnittensPermissions when missing, and reports a
 * SAVE_PHOTO_RESULT code.
 */
package com.quadato.knittensinternal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public class KnittensSharing {

    private static KnittensSharingCallback SharingCallback;
    /**
     * Picks out the chooser's result among other activity results in HandleSharingResult.
     */
    private static int SHARING_REQUEST_CODE = 1771;
    /**
     * Result codes passed to KnittensSavePhotoCallback.onComplete.
     */
    public static final int SAVE_PHOTO_RESULT_SUCCESS = 0;
    public static final int SAVE_PHOTO_RESULT_PERMISSION_DENIED = 1;
    public static final int SAVE_PHOTO_RESULT_ERROR = 2;

    public static void ShareText(String text, String title, KnittensSharingCallback callback) {
        Log.e("Sharing", "ShareText");
        KnittensMainActivity activity = KnittensMainActivity.currentInstance();
        activity.sharingResponceHandler = new KnittensSharingResponceHandler() {
            @Override
            public void Handle(int requestCode, int resultCode, Intent data) {
                HandleSharingResult(requestCode, resultCode, data);
            }
        };

        // A later share started before this one returns overwrites the callback, so only the
        // latest caller is notified.
        SharingCallback = callback;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");

        Intent shareIntent = Intent.createChooser(sendIntent, title);
        activity.startActivityForResult(shareIntent, SHARING_REQUEST_CODE);
    }

    static public void SharePhoto(String filePath, String title, KnittensSharingCallback callback) {
        Log.e("Sharing", "SharePhoto");
        KnittensMainActivity activity = KnittensMainActivity.currentInstance();
        activity.sharingResponceHandler = new KnittensSharingResponceHandler() {
            @Override
            public void Handle(int requestCode, int resultCode, Intent data) {
                HandleSharingResult(requestCode, resultCode, data);
            }
        };

        SharingCallback = callback;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        Log.w("Sharing", filePath);
        File filePhoto = new File(filePath);
        Uri downloadedUri;
        // From Android N a file URI handed to another app throws FileUriExposedException. So a
        // FileProvider content URI with authority "<package>.fileprovider" and a read grant is
        // used; the provider must cover this file's path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context applicationContext = activity.getApplicationContext();
            downloadedUri = FileProvider.getUriForFile(applicationContext,
                    applicationContext.getPackageName() + ".fileprovider",
                    filePhoto);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            downloadedUri = Uri.fromFile(filePhoto);
        }
        Log.w("Sharing", downloadedUri.toString());
        sendIntent.putExtra(Intent.EXTRA_STREAM, downloadedUri);
        // Any app that accepts some image type can appear in the chooser.
        sendIntent.setType("image/*");

        Intent shareIntent = Intent.createChooser(sendIntent, title);
        activity.startActivityForResult(shareIntent, SHARING_REQUEST_CODE);
    }

    private static void HandleSharingResult(int requestCode, int resultCode, Intent data) {
        // resultCode is only logged; any result with the sharing request code counts as
        // completion.
        if (requestCode == SHARING_REQUEST_CODE) {
            Log.e("Sharing", String.format("resultCode = %d", resultCode));
            KnittensMainActivity.currentInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (SharingCallback != null) {
                        // the result code is not passed on; sharing is always reported as done
                        SharingCallback.onComplete(true);
                    }
                }
            });
        }
    }

    /**
     * With permission already granted, saving happens at once on the calling thread. Otherwise it
     * waits for the permission result, or reports PERMISSION_DENIED when refused.
     */
    public static void SavePhotoToAlbum(final String imgUrl, final KnittensSavePhotoCallback callback) {
        if (KnittensPermissions.HasWriteStoragePermission()) {
            SavePhotoToAlbumInternal(imgUrl, callback);
        } else {
            KnittensPermissions.RequestStoragePermission(new KnittensPermissionsCallback() {
                @Override
                public void onComplete(boolean isAllowed) {
                    if (isAllowed) {
                        SavePhotoToAlbumInternal(imgUrl, callback);
                    } else {
                        if (callback != null) {
                            callback.onComplete(SAVE_PHOTO_RESULT_PERMISSION_DENIED);
                        }
                    }
                }
            });
        }
    }

    private static void SavePhotoToAlbumInternal(String imgUrl, KnittensSavePhotoCallback callback) {
        try {
            KnittensMainActivity activity = KnittensMainActivity.currentInstance();
            // insertImage copies the file at this path into MediaStore with the given title and
            // description. It returns the new entry's URI string, or null when the insert fails.
            String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                    imgUrl,
                    "Knittens",
                    "Cat Photo");

            // Asks the media scanner to index the source file too, so the gallery can also pick up
            // the file at its own path.
            activity.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(imgUrl))));
            Log.w("Sharing", "Saved image to: " + url);

            // A null or empty URI means the insert did not succeed and is reported as ERROR.
            if (url == null || url.isEmpty()) {
                if (callback != null) {
                    callback.onComplete(SAVE_PHOTO_RESULT_ERROR);
                }
            } else {
                if (callback != null) {
                    callback.onComplete(SAVE_PHOTO_RESULT_SUCCESS);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onComplete(SAVE_PHOTO_RESULT_ERROR);
            }
            Log.e("Sharing", e.getMessage());
        }
    }
}
