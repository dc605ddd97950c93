/*
 * Base for the app's dialogs. It inflates a layout with a title bar and up to three buttons, and
 * forwards each button tap to the click listener stored in the dialog params as the matching
 * DialogInterface button code. The createView overloads stack: the four-argument one adds a
 * positive button to the three-argument one, and the five-argument one adds a neutral button on
 * top. setTitle works only after createView has stored the title view.
 */
package org.talnotia.android.dialog;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.talnotia.R;
import org.talnotia.constants.EnumConstants;

public class MainDialog extends com.prilevel.androidtools.dialog.MainDialog {
	private TextView _textTitle;
	/**
	 * Shared by all buttons; it maps the tapped view's id to the button code and ignores any other
	 * id.
	 */
	private View.OnClickListener _btnClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.btnPositive: getDialogParams().getOnClickListener().onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);break;
				case R.id.btnNeutral: getDialogParams().getOnClickListener().onClick(getDialog(), DialogInterface.BUTTON_NEUTRAL);break;
				case R.id.btnNegative: getDialogParams().getOnClickListener().onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);break;
			}
		}
	};

	@Override
	public EnumConstants.DIALOG_MODE getDefault() {
		return EnumConstants.DIALOG_MODE.UNKNOWN;
	}

	/**
	 * _textTitle is set only in createView, so calling this earlier throws NullPointerException.
	 */
	protected void setTitle(String title) {
		_textTitle.setText(title);
	}

	protected View createView(int layoutId, int negativeId, int imgId) {
		View view=LayoutInflater.from(getContext()).inflate(layoutId, null);
		Button btnNegative=view.findViewById(R.id.btnNegative);

		_textTitle=view.findViewById(R.id.textTitle);
		_textTitle.setText(getDialogParams().getTitle());
		// The icon is drawn to the left of the title; an id of 0 draws none.
		_textTitle.setCompoundDrawablesWithIntrinsicBounds(imgId, 0, 0, 0);
		// A negativeId of 0 leaves the negative button with its layout text and no listener, as
		// SearchingTaxiDialog passes.
		if (negativeId>0) {
			btnNegative.setText(negativeId);
			btnNegative.setOnClickListener(_btnClickListener);
		}

		return view;
	}
	
	protected View createView(int layoutId, int positiveId, int negativeId, int imgId) {
		View result=createView(layoutId, negativeId, imgId);
		Button btnPositive=result.findViewById(R.id.btnPositive);
		// The layout must contain btnPositive whenever this overload is used.
		btnPositive.setText(positiveId);
		btnPositive.setOnClickListener(_btnClickListener);

		return result;
	}

	protected View createView(int layoutId, int positiveId, int neutralId, int negativeId, int imgId) {
		View result=createView(layoutId, positiveId, negativeId, imgId);
		Button btnNeutral=result.findViewById(R.id.btnNeutral);
		btnNeutral.setText(neutralId);
		btnNeutral.setOnClickListener(_btnClickListener);

		return result;
	}
}
