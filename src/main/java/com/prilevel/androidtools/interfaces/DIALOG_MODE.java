package com.prilevel.androidtools.interfaces;

/**
 * Marker for a dialog's mode, implemented by the app's own enum of dialogs.
 */
public interface DIALOG_MODE {
}
