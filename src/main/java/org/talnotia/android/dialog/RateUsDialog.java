/*
 * Shows the params' message with three buttons, Rate, Later and Never, in the positive, neutral
 * and negative slots. MainDialog forwards them to the params' listener as BUTTON_POSITIVE,
 * BUTTON_NEUTRAL and BUTTON_NEGATIVE.
 */
package org.talnotia.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.talnotia.R;

public class RateUsDialog extends MainDialog {
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder result=new AlertDialog.Builder(getContext());
		if (getDialogParams()!=null) {
			result.setView(createView());
		}
		return result.create();
	}

	private View createView() {
		View view=createView(R.layout.dialog_rate_us, R.string.rate, R.string.later, R.string.never, R.drawable.ic_dialog_rate_us);
		((TextView)view.findViewById(R.id.textView)).setText(getDialogParams().getMessage());
		return view;
	}
}
