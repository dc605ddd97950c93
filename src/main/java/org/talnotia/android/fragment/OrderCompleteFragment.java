/*
 * Shows the summary of a finished order and lets the user rate the driver. The order comes from
 * the "order" argument; without arguments the fragment goes straight back. Submitting with a
 * rating above zero opens a new TCPClient, whose onConnected sends an initialize query. The
 * initialize answer, handled in the background by _onInitialize, marks the client initialized and
 * sends the rating query, and a positive result closes the screen. onStart must have run before a
 * submit, since it installs the socket actions and the initialize handler.
 */
package org.talnotia.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.prilevel.androidtools.network.SocketClientInterfaces;

import org.talnotia.R;
import org.talnotia.android.Functions;
import org.talnotia.android.TCPClient;
import org.talnotia.android.activity.Order;
import org.talnotia.android.holder.OrderHistoryHolder;
import org.talnotia.android.holder.OrderHolder;
import org.talnotia.android.listener.MainLayoutOnTouchListener;
import org.talnotia.constants.EnumConstants;
import org.talnotia.protocol.InitializeProtocol;
import org.talnotia.protocol.QueryProtocol;

public class OrderCompleteFragment extends MainFragment {

    private LinearLayout _mainLayout;
    private TextView _textStillTime, _textStillTimeLabel, _textDistance, _textPrice;
    private EditText _editComments;
    private RatingBar _ratingBar;
    private Button _btnSubmit;
    /**
     * Copied from the OrderHolder argument; it later carries the rating and comments sent in the
     * rating query.
     */
    private OrderHistoryHolder _order;
    private SocketClientInterfaces.OnSocketClientAnswered _onInitialize = new SocketClientInterfaces.OnSocketClientAnswered() {
        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer answer) {
            // Runs only after a submit has created _server; the rating query is built from _order,
            // which BtnClick filled just before connecting.
            if (_server != null) {
                _server.setInitialized();
                _server.send(QueryProtocol.getRatingDriverQuery(_order), false);
            }
        }

        @Override
        public void showResults(SocketClientInterfaces.Answer answer) {

        }
    };

    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.ORDER_COMPLETE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _main = inflater.inflate(R.layout.fragment_order_complete, container, false);
        if (getArguments() != null) {
            // The argument must be an OrderHolder parcelable under the key "order", or the cast
            // fails.
            _order = new OrderHistoryHolder((OrderHolder) getArguments().getParcelable("order"));
            setTitle("");
            setUpActivity();

            _mainLayout = _main.findViewById(R.id.mainContent);

            _textDistance = _main.findViewById(R.id.textDistance);
            _textStillTime = _main.findViewById(R.id.textStillTime);
            _textStillTimeLabel = _main.findViewById(R.id.textStillTimeLabel);
            _textPrice = _main.findViewById(R.id.textPrice);

            _ratingBar = _main.findViewById(R.id.ratingBar);
            _editComments = _main.findViewById(R.id.editComment);
            _btnSubmit = _main.findViewById(R.id.btnSubmit);
            fillFragment();

            _mainLayout.setOnTouchListener(new MainLayoutOnTouchListener(getActivity(), _mainLayout));
            _btnSubmit.setOnClickListener(new BtnClick());
        } else {
            // Without arguments there is no order to show, so the fragment leaves at once and no
            // views are looked up.
            _fragmentController.backFragment(getControllerActivity(), true);
        }
        return _main;
    }

    @Override
    public void onStart() {
        super.onStart();
        // These actions handle connect, success and failure for the connection that BtnClick
        // opens; the initialize handler is registered through addOnAnsweredFront.
        _socketServerInterfaces.setSocketClientActions(new CustomSocketServerActions());
        _socketServerInterfaces.addOnAnsweredFront(InitializeProtocol.class.getSimpleName(), _onInitialize);
    }

    private class BtnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnSubmit:
                    // A zero rating sends nothing and just goes back.
                    if (_ratingBar.getRating() > 0) {
                        // The rating is doubled and cast to an int, so 3.5 stars becomes 7 and 5
                        // stars becomes 10.
                        _order.setRating((int) (_ratingBar.getRating() * 2));
                        _order.setComments(_editComments.getText().toString());

                        // Progress shows from here until onPositiveResult or onNegativeResult
                        // stops it.
                        getControllerActivity().startProgress();

                        // Each submit makes a new client; sending starts in onConnected.
                        _server = new TCPClient(getControllerActivity(), _socketServerInterfaces, true);
                        _server.startListener();
                    } else {
                        _fragmentController.backFragment(getControllerActivity(), true);
                    }
                    break;
            }
        }
    }

    private void setUpActivity() {
        Order activity = (Order) getActivity();
        if (activity != null) {
            activity.hideBtnAll();
            activity.showBtnBack();
        }
    }

    private void fillFragment() {
        // A non-taxi car type gets its own label, and a null car type gets the taxi label.
        if (_order.getCarType() != null && _order.getCarType().isNonTaxi()) {
            _textStillTimeLabel.setText(R.string.label_still_time_non_taxi);
        } else {
            _textStillTimeLabel.setText(R.string.label_still_time);
        }
        // show meters in km
        _textDistance.setText(getString(R.string.template_distance_short, _order.getDistance() / 1000.0));
        // The still time is truncated to whole minutes by the cast before formatting; a distance
        // of 2500 metres shows as 2.5.
        _textStillTime.setText(getString(R.string.template_still_time_short, Functions.getInstance().formatMinutes((int) _order.getStillTime())));
        _textPrice.setText(getString(R.string.template_price_short, _order.getPrice()));
    }

    private class CustomSocketServerActions implements SocketClientInterfaces.SocketClientActions {

        @Override
        public void onConnected() {
            if (_server != null) {
                // Initialize goes first; the rating query follows only when its answer reaches
                // _onInitialize.
                _server.send(QueryProtocol.getInitializeQuery(getContext()), true, true);
            }
        }

        @Override
        public void onPositiveResult() {
            getControllerActivity().stopProgress();
            // On success progress stops and the screen goes back.
            _fragmentController.backFragment(getControllerActivity(), false);
        }

        @Override
        public void onNegativeResult(int code) {
            // On failure only the progress stops; the screen stays, and submitting again opens a
            // new client.
            getControllerActivity().stopProgress();
        }
    }
}
