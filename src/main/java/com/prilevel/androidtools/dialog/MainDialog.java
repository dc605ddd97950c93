package com.prilevel.androidtools.dialog;

import android.app.AlertDialog;

import androidx.fragment.app.DialogFragment;

import com.prilevel.androidtools.activity.ControllerActivity;
import com.prilevel.androidtools.holder.DialogParamsHolder;
import com.prilevel.androidtools.interfaces.DIALOG_MODE;

/**
 * Base dialog shown by a ControllerActivity. Its params live in a field, so a dialog recreated by
 * the system has none and getDialogParams returns null.
 */
public abstract class MainDialog extends DialogFragment {

    private DialogParamsHolder _dialogParams;
    private boolean _isActive;

    /**
     * The mode without params or with no mode set.
     */
    public abstract DIALOG_MODE getDefault();

    public DIALOG_MODE getMode() {
        return _dialogParams != null && _dialogParams.getMode() != null ? _dialogParams.getMode() : getDefault();
    }

    public DialogParamsHolder getDialogParams() {
        return _dialogParams;
    }

    public MainDialog setDialogParams(DialogParamsHolder dialogParams) {
        _dialogParams = dialogParams;
        return this;
    }

    public AlertDialog.Builder createDialog() {
        return new AlertDialog.Builder(getActivity());
    }

    /**
     * The host must be a ControllerActivity, or this cast throws.
     */
    public ControllerActivity<?> getControllerActivity() {
        return (ControllerActivity<?>) getActivity();
    }

    /**
     * True between onStart and onStop.
     */
    public boolean isActive() {
        return _isActive;
    }

    @Override
    public void onStart() {
        super.onStart();
        _isActive = true;
    }

    @Override
    public void onStop() {
        _isActive = false;
        super.onStop();
    }
}
