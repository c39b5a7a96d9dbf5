/*
 * Receives the outcome of a photo save as one of KnittensSharing's SAVE_PHOTO_RESULT codes.
 */
package com.quadato.knittensinternal;

public interface KnittensSavePhotoCallback {
    void onComplete(int result);
}
