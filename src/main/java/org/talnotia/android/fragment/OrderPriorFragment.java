/*
 * Shows the order held as the activity's prior order and lets the user cancel it. The view is
 * filled once in onCreateView from that order, and its car types are resolved against the local
 * database. Cancelling runs as a chain. The confirm dialog opens a new TCP client, whose connect
 * callback sends an initialize query. The initialize answer then sends the cancel query, and the
 * server's cancel notification clears the prior order and pops this fragment. onStart installs
 * these handlers, so they are in place before the dialog builds a client.
 */
package org.talnotia.android.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilevel.androidtools.holder.DateTimeHolder;
import com.prilevel.androidtools.holder.DialogParamsHolder;
import com.prilevel.androidtools.network.SocketClientInterfaces;

import org.talnotia.R;
import org.talnotia.android.StaticVariables;
import org.talnotia.android.TCPClient;
import org.talnotia.android.activity.Order;
import org.talnotia.android.controller.DialogFragmentController;
import org.talnotia.android.holder.CarTypeHolder;
import org.talnotia.android.holder.DriverHolder;
import org.talnotia.android.holder.OrderHolder;
import org.talnotia.android.interfaces.OnOrder;
import org.talnotia.constants.EnumConstants;
import org.talnotia.db.MainDBAdapter;
import org.talnotia.protocol.InitializeProtocol;
import org.talnotia.protocol.QueryProtocol;

public class OrderPriorFragment extends MainFragment {

	/**
	 * Taken from the controller activity when the view is created. The cancel reason is written
	 * onto this same object before the cancel query is built from it.
	 */
	private OrderHolder _order;

	private TextView _textDate;
	private TextView _textAddressFrom;
	private TextView _textAddressTo;
	private TextView _textPassengersCount;
	private TextView _textCarType;
	private TextView _textComment;
	private TextView _textModel;
	private TextView _textColor;
	private TextView _textNumber;
	private TextView _textPhone;

	@Override
	public EnumConstants.FRAGMENT get() {
		return EnumConstants.FRAGMENT.ORDER_PRIOR;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_main = inflater.inflate(R.layout.fragment_order_prior, container, false);

		// Must be read before setUpFragment, which dereferences it for every displayed field.
		_order = getControllerActivity().getOrderPrior();

		setTitle(R.string.title_prior_order);
		setUpActivity();

		_textDate = _main.findViewById(R.id.textDate);
		_textAddressFrom = _main.findViewById(R.id.textAddressFrom);
		_textAddressTo = _main.findViewById(R.id.textAddressTo);
		_textPassengersCount = _main.findViewById(R.id.textPassengersCount);
		_textCarType = _main.findViewById(R.id.textCarType);
		_textComment = _main.findViewById(R.id.textComment);
		_textModel = _main.findViewById(R.id.textModel);
		_textColor = _main.findViewById(R.id.textColor);
		_textNumber = _main.findViewById(R.id.textNumber);
		_textPhone = _main.findViewById(R.id.textPhone);

		// Runs only after every TextView above is looked up, since it writes into all of them.
		setUpFragment();

		_main.findViewById(R.id.btnCancel).setOnClickListener(new BtnClick());

		return _main;
	}

	private class BtnClick implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			int id = view.getId();

			if(id == R.id.btnCancel) {
				DialogFragmentController.make(new DialogParamsHolder()
					.setMode(EnumConstants.DIALOG_MODE.SIMPLE_CONFIRM)
					.setTitle(getString(R.string.title_confirm))
					.setMessage(getString(R.string.msg_or_cancel))
					.setPositiveResId(R.string.no)
					.setNegativeResId(R.string.cancel)
					.setOnClickListener(new ConfirmDialogClickListener()),
					getFragmentManager()).show();
			}
		}
	}

	private class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The positive button is labelled "no" and only closes the dialog. The negative
			// button, labelled cancel, is the one that cancels the order. Any other button value
			// falls into the dismiss branch.
			switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
				default:
					dialog.dismiss();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// The reason is looked up by the fixed key "NoDriver" and stored on the order,
					// so the cancel query built later in _onInitialize carries it.
					_order.setCancelReason(MainDBAdapter.getInstance(getContext()).getCancelReason("NoDriver"));
					dialog.dismiss();
					// Progress stays up until onPositiveResult or onNegativeResult. Each cancel
					// attempt gets a fresh client, and its onConnected starts the query chain.
					getControllerActivity().startProgress();
					_server = new TCPClient(getControllerActivity(), _socketServerInterfaces, true);
					_server.startListener();
			}
		}
	}

	@Override
	public void onStart() {
		// Hides the activity's prior-order button while this screen shows that order. The socket
		// actions and the initialize handler are installed again on every start.
		super.onStart();

		((Order)getControllerActivity()).hideBtnPriorOrder();

		_socketServerInterfaces.setSocketClientActions(new CustomSocketServerActions());
		_socketServerInterfaces.addOnAnsweredFront(InitializeProtocol.class.getSimpleName(), _onInitialize);

		_socketServerInterfaces.setOnOrder(new CustomOnOrder());
	}

	@Override
	public void onStop() {
		super.onStop();

		// Dropping the order listener stops server notifications from reaching a stopped fragment.
		_socketServerInterfaces.setOnOrder(null);

		// After a successful cancel, onCancel has already set the prior order to null. The button
		// therefore returns only when a prior order still exists.
		if(getControllerActivity().getOrderPrior() != null) {
			((Order)getControllerActivity()).showBtnPriorOrder();
		}
	}

	private void setUpActivity() {
		Order activity = (Order)getActivity();
		if(activity != null) {
			activity.hideBtnAll();
			activity.showBtnBack();
		}
	}

	private void setUpFragment() {
		// The arrival time is shown through DateTimeHolder formatting. A null destination shows as
		// an empty string.
		DateTimeHolder date = new DateTimeHolder(_order.getArrivalTime());
		_textDate.setText(date.getDateTimeString());
		_textAddressFrom.setText(_order.getAddressFrom().getAddressFull());
		_textAddressTo.setText(_order.getAddressTo() != null ? _order.getAddressTo().getAddressFull() : "");
		_textPassengersCount.setText(String.valueOf(_order.getPassengersCount()));
		_textCarType.setText(getCarTypes());
		_textComment.setText(_order.getComments());

		DriverHolder driver = _order.getDriver();
		// Without an assigned driver, the four car and phone fields keep whatever the layout gives
		// them.
		if(driver != null) {
			_textModel.setText(driver.getCarModel());
			_textColor.setText(driver.getCarColor());
			_textNumber.setText(driver.getCarNumber());
			_textPhone.setText(driver.getPhone());
		}
	}

	/**
	 * The order's car types form a bit mask, and a type is listed when all bits of its id are set
	 * in it. Only types of the pickup city are considered, in the order the database returns them,
	 * titled in the client's language. Example: mask 5 against type ids 1, 2 and 4 matches 1 and
	 * 4, giving "title1, title4".
	 */
	private String getCarTypes() {
		String types = "";

		for(CarTypeHolder carType : MainDBAdapter.getInstance(getContext()).getCarTypes(_order.getAddressFrom().getCity().getId())) {
			if((_order.getCarTypes() & carType.getId()) == carType.getId()) {
				// The separator goes before every title except the first, so the text has no
				// leading or trailing comma.
				if(types.length() > 0) {
					types += ", ";
				}
				types += carType.getTitle(StaticVariables.getClient().getLanguage());
			}
		}

		return types;
	}

	private class CustomSocketServerActions implements SocketClientInterfaces.SocketClientActions {
		@Override
		public void onConnected() {
			if(_server != null) {
				// Initialize must come first. The follow-up query is sent only from its answer
				// handler.
				_server.send(QueryProtocol.getInitializeQuery(getContext()), true, true);
			}
		}

		@Override
		public void onPositiveResult() {
			// Both results only stop progress. Leaving the screen is left to onCancel.
			getControllerActivity().stopProgress();
		}

		@Override
		public void onNegativeResult(int result) {
			getControllerActivity().stopProgress();
		}
	}

	private SocketClientInterfaces.OnSocketClientAnswered _onInitialize = new SocketClientInterfaces.OnSocketClientAnswered() {
		@Override
		public void showResultsInBackground(SocketClientInterfaces.Answer answer) {
			if(_server != null) {
				// Marks the client initialized before sending the cancel, in the background half
				// of the answer handler.
				_server.setInitialized();
				_server.send(QueryProtocol.getOrderCancelQuery(_order), false);
			}
		}

		@Override
		public void showResults(SocketClientInterfaces.Answer answer) {
			
		}
	};

	private class CustomOnOrder implements OnOrder {
		@Override
		public void onCreate(String id, long status) {

		}

		@Override
		public void onResume(OrderHolder orderCurrent, OrderHolder orderPrior) {

		}

		@Override
		public void onStatus(OrderHolder order) {

		}

		@Override
		public void onRepeat(String id, long status) {

		}

		@Override
		public void onCancel() {
			// The prior order is cleared first, so onStop, which runs as the fragment goes back,
			// does not show the prior-order button again. backFragment is posted to the UI thread
			// because this callback is not assumed to arrive there.
			getControllerActivity().setOrderPrior(null);
			getControllerActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_fragmentController.backFragment(getControllerActivity(), false);
				}
			});
		}
	}
}
