package com.quadato.knittensinternal;

/**
 * Called once the alert's only button is pressed.
 */
public interface KnittensAlertDialogCallback
{
    void onConfirm();
}
