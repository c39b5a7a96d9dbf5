package com.quadato.knittensinternal;

/**
 * isAllowed tells whether the user granted the requested permission.
 */
public interface KnittensPermissionsCallback {
    void onComplete(boolean isAllowed);
}
