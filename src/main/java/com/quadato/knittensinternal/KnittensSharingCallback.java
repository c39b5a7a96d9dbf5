package com.quadato.knittensinternal;

/**
 * Called when the share sheet returns.
 */
public interface KnittensSharingCallback {
    void onComplete(boolean isShared);
}
