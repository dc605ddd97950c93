package org.talnotia.android.controller;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import com.prilevel.androidtools.holder.DialogParamsHolder;

import org.talnotia.constants.EnumConstants;

/**
 * Shows the dialog of the params' mode under the tag "dialog", where MainFragment.getDialog and
 * FragmentController.dismissDialog look for it.
 */
public final class DialogFragmentController {

    private final DialogParamsHolder _params;
    private final FragmentManager _fragmentManager;

    private DialogFragmentController(DialogParamsHolder params, FragmentManager fragmentManager) {
        _params = params;
        _fragmentManager = fragmentManager;
    }

    public static DialogFragmentController make(DialogParamsHolder params, FragmentManager fragmentManager) {
        return new DialogFragmentController(params, fragmentManager);
    }

    /**
     * May be called from any thread: the dialog is shown on the main thread. Nothing is shown
     * without a fragment manager or once its state is saved.
     */
    public void show() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
        } else if (_fragmentManager != null && !_fragmentManager.isStateSaved()) {
            ((EnumConstants.DIALOG_MODE) _params.getMode()).newDialog().setDialogParams(_params).show(_fragmentManager, "dialog");
        }
    }
}
