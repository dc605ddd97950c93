/*
 * Shows the params' waiting message with only a Cancel button wired as negative, and no title icon
 * because imgId is 0. A Cancel tap is forwarded to the params' click listener.
 */
package org.talnotia.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.talnotia.R;

public class SearchingTaxiDialog extends MainDialog {
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder result=new AlertDialog.Builder(getContext());
		if (getDialogParams()!=null) {
			result.setView(createView());
		}
		return result.create();
	}

	private View createView() {
		View view=createView(R.layout.dialog_searching_taxi, R.string.cancel, 0);
		((TextView)view.findViewById(R.id.textView)).setText(getDialogParams().getMessage());
		return view;
	}
}
