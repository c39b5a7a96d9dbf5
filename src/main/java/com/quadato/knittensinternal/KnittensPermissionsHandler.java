/*
 * Receives a permission request's code, permissions and grant results; KnittensPermissions
 * installs one on KnittensMainActivity.
 */
package com.quadato.knittensinternal;

public interface KnittensPermissionsHandler
{
    public void Handle (int requestCode, String[] permissions, int[] grantResults);
}
