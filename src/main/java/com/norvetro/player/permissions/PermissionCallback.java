/*
 * Receives the outcome of a PermissionsHelper request: granted or refused.
 */
package com.norvetro.player.permissions;

public interface PermissionCallback {
    void permissionGranted();

    void permissionRefused();
}
