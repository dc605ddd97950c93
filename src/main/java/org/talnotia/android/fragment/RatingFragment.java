/*
 * Shows one finished order with its driver, route, price, rebate and credits, and lets the user
 * rate the driver. The order arrives as a parcel under "order" in the arguments. An order with a
 * positive rating opens read-only. Submitting stores the bar value on the order and opens a new
 * TCP client, which sends an initialize query on connect. The rating query follows from the
 * initialize answer, and the screen goes back on a positive result.
 */
package org.talnotia.android.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prilevel.androidtools.network.SocketClientInterfaces;

import java.util.Locale;

import org.talnotia.R;
import org.talnotia.android.TCPClient;
import org.talnotia.android.activity.Order;
import org.talnotia.android.holder.OrderHistoryHolder;
import org.talnotia.android.listener.MainLayoutOnTouchListener;
import org.talnotia.constants.EnumConstants;
import org.talnotia.protocol.InitializeProtocol;
import org.talnotia.protocol.QueryProtocol;

public class RatingFragment extends MainFragment {

	private OrderHistoryHolder _order;

	private TextView _textDate;
	private TextView _textPhone;
	private TextView _textModel;
	private TextView _textColor;
	private TextView _textNumber;
	private TextView _textAddressFrom;
	private TextView _textAddressTo;
	private TextView _textPrice;
	private TextView _textRebate;
	private TextView _textCredits;
	private RatingBar _ratingBar;
	private EditText _editComments;
	private Button _btnSubmit;

	/**
	 * True only when the order has no rating yet (zero or negative). setUpFragment uses it to
	 * decide whether the inputs stay active.
	 */
	private boolean _isEditable				= false;

	@Override
	public EnumConstants.FRAGMENT get() {
		return EnumConstants.FRAGMENT.ORDER_RATING;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_main = inflater.inflate(R.layout.fragment_rating, container, false);

		if(getArguments() != null) {
			_order = getArguments().getParcelable("order");
		}
		// Computed before setUpFragment, which reads it.
		_isEditable = _order.getRating() <= 0;

		setTitle(R.string.title_rating);
		setUpActivity();

		_textPhone = _main.findViewById(R.id.textPhone);
		_textModel = _main.findViewById(R.id.textModel);
		_textColor = _main.findViewById(R.id.textColor);
		_textNumber = _main.findViewById(R.id.textNumber);
		_textAddressFrom = _main.findViewById(R.id.textAddressFrom);
		_textAddressTo = _main.findViewById(R.id.textAddressTo);
		_textDate = _main.findViewById(R.id.textDate);
		_textPrice = _main.findViewById(R.id.textPrice);
		_textRebate = _main.findViewById(R.id.textRebate);
		_textCredits = _main.findViewById(R.id.textCredits);
		_ratingBar = _main.findViewById(R.id.ratingBar);
		_editComments = _main.findViewById(R.id.editComment);
		_btnSubmit = _main.findViewById(R.id.btnSubmit);

		// setUpFragment locks the inputs first, then fillFragment writes values into them. Text
		// set on a locked EditText still shows.
		setUpFragment();
		fillFragment();

		LinearLayout mainContent = _main.findViewById(R.id.mainContent);
		mainContent.setOnTouchListener(new MainLayoutOnTouchListener(getActivity(), mainContent));

		_ratingBar.setOnRatingBarChangeListener(new CustomOnRatingBarChangeListener());
		_btnSubmit.setOnClickListener(new BtnClick());

		return _main;
	}

	private class BtnClick implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			int id = view.getId();

			if(id == R.id.btnSubmit) {
				// A zero bar shows a toast and sends nothing.
				if(_ratingBar.getRating() > 0) {
					// The bar value in stars is doubled and truncated to an int, so 3.5 stars is
					// sent as 7 and each half-star step maps to a whole number.
					_order.setRating((int)(_ratingBar.getRating() * 2));
					_order.setComments(_editComments.getText().toString());

					getControllerActivity().startProgress();
					_server = new TCPClient(getControllerActivity(), _socketServerInterfaces, true);
					_server.startListener();
				} else {
					Toast.makeText(getActivity(), R.string.error_no_driver_rating, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private class CustomOnRatingBarChangeListener implements RatingBar.OnRatingBarChangeListener {
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
			// Any change down to zero is pushed back to half a star, so once the bar holds a value
			// the user cannot clear it. The submit check still catches a bar that stays at zero.
			if(rating == 0) {
				ratingBar.setRating(0.5f);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		_socketServerInterfaces.setSocketClientActions(new CustomSocketServerActions());
		_socketServerInterfaces.addOnAnsweredFront(InitializeProtocol.class.getSimpleName(), _onInitialize);
	}

	private void setUpActivity() {
		Order activity = (Order)getActivity();
		if(activity != null) {
			activity.hideBtnAll();
			activity.showBtnBack();
		}
	}

	private void setUpFragment() {
		if(!_isEditable) {
			_ratingBar.setEnabled(false);
			// TYPE_NULL stops keyboard editing, while the text can still be selected and copied.
			_editComments.setInputType(InputType.TYPE_NULL);
			_editComments.setTextIsSelectable(true);
			_btnSubmit.setVisibility(View.GONE);
		}
	}

	private void fillFragment() {
		String addressTo = "";
		if(_order.getAddressTo() != null) {
			addressTo = _order.getAddressTo().getAddressFull();
		}

		// getDriver is dereferenced without a check, so an order shown here must carry a driver.
		_textPhone.setText(_order.getDriver().getPhone());
		_textModel.setText(_order.getDriver().getCarModel());
		_textColor.setText(_order.getDriver().getCarColor());
		_textNumber.setText(_order.getDriver().getCarNumber());
		_textAddressFrom.setText(_order.getAddressFrom().getAddressFull());
		_textAddressTo.setText(addressTo);
		_textDate.setText(_order.getDate());
		// Locale.US fixes the decimal point regardless of device locale, with two places: 12.5
		// becomes "12.50". Credits fall back to 0.0, shown as "0.00", when the order has no pay
		// object.
		_textPrice.setText(String.format(Locale.US, "%.2f", _order.getPrice()));
		_textRebate.setText(String.format(Locale.US, "%.2f", _order.getRebate()));
		_textCredits.setText(String.format(Locale.US, "%.2f", _order.getPay() != null ? _order.getPay().getCredits() : 0.0));
		// The stored rating is divided by the rating_multiplier resource. The cast to float comes
		// before the division, so a fractional result is kept rather than truncated.
		_ratingBar.setRating((float)_order.getRating()/getResources().getInteger(R.integer.rating_multiplier));
		_editComments.setText(_order.getComments());
	}

	private class CustomSocketServerActions implements SocketClientInterfaces.SocketClientActions {
		@Override
		public void onConnected() {
			if(_server != null) {
				_server.send(QueryProtocol.getInitializeQuery(getContext()), true, true);
			}
		}

		@Override
		public void onPositiveResult() {
			getControllerActivity().stopProgress();
			// Goes back only after the server confirms. A negative result leaves the user here
			// with the entered rating.
			_fragmentController.backFragment(getControllerActivity(), false);
		}

		@Override
		public void onNegativeResult(int result) {
			getControllerActivity().stopProgress();
		}
	}

	private SocketClientInterfaces.OnSocketClientAnswered<?> _onInitialize = new SocketClientInterfaces.OnSocketClientAnswered() {
		@Override
		public void showResultsInBackground(SocketClientInterfaces.Answer answer) {
			if(_server != null) {
				_server.setInitialized();
				// The query is built from _order after the submit handler has written the rating
				// and comments onto it.
				_server.send(QueryProtocol.getRatingDriverQuery(_order), false);
			}
		}

		@Override
		public void showResults(SocketClientInterfaces.Answer answer) {
			
		}
	};
}
