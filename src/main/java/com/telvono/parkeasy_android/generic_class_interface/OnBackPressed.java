/*
 * Callback with one method for reacting to a back-button press.
 */
package com.telvono.parkeasy_android.generic_class_interface;

public interface OnBackPressed {
    public void onBackPressed();
}
