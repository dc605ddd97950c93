/*
 * Shows the params' message under the fail icon with a single OK button. That button is placed in
 * the negative slot, so a tap reaches the params' listener as BUTTON_NEGATIVE.
 */
package org.talnotia.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.talnotia.R;

public class ErrorDialog extends MainDialog {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder result=new AlertDialog.Builder(getContext());
		if (getDialogParams()!=null) {
			result.setView(createView());
		}
		return result.create();
	}

	private View createView() {
		View view=createView(R.layout.dialog_error, R.string.ok, R.drawable.fail);
		((TextView)view.findViewById(R.id.textView)).setText(getDialogParams().getMessage());
		return view;
	}
}
