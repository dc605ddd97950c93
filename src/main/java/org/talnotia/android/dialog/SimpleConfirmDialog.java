/*
 * Builds an alert dialog whose only content is a custom confirm view. The view comes from the base
 * class's createView with the positive and negative button texts, an icon and a message, all taken
 * from the dialog parameters.
 */
package org.talnotia.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.talnotia.R;

public class SimpleConfirmDialog extends MainDialog {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Without parameters no view is set, and an empty dialog is returned.
        if (getDialogParams() != null) {
            builder.setView(createView());
        }

        return builder.create();
    }

    private View createView() {
        View v = createView(
                R.layout.dialog_simple_confirm,
                getDialogParams().getPositiveResId(),
                getDialogParams().getNegativeResId(),
                getDrawableResId()
        );
        ((TextView) v.findViewById(R.id.textView)).setText(getDialogParams().getMessage());
        return v;
    }

    private int getDrawableResId() {
        // An icon id above 0 in the parameters replaces the default warning icon; for example, 0
        // keeps ic_dialog_warning.
        int resId = R.drawable.ic_dialog_warning;
        if (getDialogParams().getDrawableResId() > 0) {
            resId = getDialogParams().getDrawableResId();
        }

        return resId;
    }
}
