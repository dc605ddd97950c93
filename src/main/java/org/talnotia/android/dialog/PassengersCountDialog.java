/*
 * Picks a passenger count with a RatingBar that starts from the integer initial value. Ratings
 * below 1 are pushed back to 1. Select reports the star count cast to int, and any other button
 * only dismisses.
 */
package org.talnotia.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;

import org.talnotia.R;

public class PassengersCountDialog extends MainDialog {
	private RatingBar _ratingBar;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder result=new AlertDialog.Builder(getContext());
		if (getDialogParams()!=null) {
			result.setView(createView());
		}
		return result.create();
	}

	private View createView() {
		View result=createView(R.layout.dialog_passengers_count, R.string.select, R.string.cancel, R.drawable.ic_dialog_passengers_count);
		_ratingBar=result.findViewById(R.id.ratingBar);
		_ratingBar.setOnRatingBarChangeListener(new CustomOnRatingBarChangeListener());
		_ratingBar.setRating(((int)getDialogParams().getInitValue()));
		getDialogParams().setOnClickListener(new BtnClick());

		return result;
	}

	private class CustomOnRatingBarChangeListener implements RatingBar.OnRatingBarChangeListener {
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
			// Keeps the count at one or more; for example, dragging to 0 stars snaps back to 1.
			if (rating<1) {
				ratingBar.setRating(1f);
			}
		}
	}

	private class BtnClick implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialogInterface, int button) {
			switch (button) {
				case DialogInterface.BUTTON_POSITIVE:
					// The cast truncates any fractional rating, so 2.5 is reported as 2.
					getDialogParams().getOnDialogResult().showResult(getMode(), (int)_ratingBar.getRating());
					dismiss();
					break;
				default: dismiss();
			}
		}
	}
}
