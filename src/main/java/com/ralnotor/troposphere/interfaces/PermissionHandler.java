package com.ralnotor.troposphere.interfaces;

/** Gets the permission result of one request code. */
public interface PermissionHandler {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
