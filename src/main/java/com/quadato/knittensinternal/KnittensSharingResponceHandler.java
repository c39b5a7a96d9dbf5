/*
 * Receives an activity result's request code, result code and data; KnittensSharing installs one
 * on KnittensMainActivity to catch the chooser's result.
 */
package com.quadato.knittensinternal;

import android.content.Intent;

public interface KnittensSharingResponceHandler
{
    public void Handle (int requestCode, int resultCode, Intent data);
}
