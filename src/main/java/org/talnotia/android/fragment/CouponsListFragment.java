/*
 * Lists the user's coupons and lets the user add one by code or delete one. Each request goes
 * through a CouponsHelper with a query from QueryProtocol and a protocol class. Answers come back
 * to listeners that edit the shared list and notify the adapter. Loading happens on every start,
 * and adding reuses the load listener, so the list in the add answer replaces the shown list.
 */
package org.talnotia.android.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prilevel.androidtools.helper.KeyboardHelper;
import com.prilevel.androidtools.interfaces.FRAGMENT;
import com.prilevel.androidtools.network.SocketClientInterfaces;

import java.util.ArrayList;
import java.util.List;

import org.talnotia.R;
import org.talnotia.android.activity.Order;
import org.talnotia.android.adapter.ListCouponsAdapter;
import org.talnotia.android.helper.CouponsHelper;
import org.talnotia.android.holder.CouponHolder;
import org.talnotia.android.interfaces.OnCouponDeleteClick;
import org.talnotia.constants.EnumConstants;
import org.talnotia.protocol.QueryProtocol;
import org.talnotia.protocol.coupon.CouponAddProtocol;
import org.talnotia.protocol.coupon.CouponRemoveProtocol;
import org.talnotia.protocol.coupon.CouponsGetProtocol;

public class CouponsListFragment extends MainFragment {
    private EditText _addCouponText;
    private ListCouponsAdapter _adapter;

    /**
     * The adapter holds this same list instance, so the list is only changed in place; assigning a
     * new list would leave the adapter showing the old one.
     */
    private List<CouponHolder> _list = new ArrayList<>();

    private View.OnClickListener _addCouponClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addCoupon();
        }
    };

    private TextView.OnEditorActionListener _editorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the keyboard's Done action adds a coupon; returning false for other actions
            // lets the system handle them.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addCoupon();

                return true;
            }

            return false;
        }
    };

    @Override
    public FRAGMENT get() {
        return EnumConstants.FRAGMENT.ORDER_COUPONS_LIST;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _main = inflater.inflate(R.layout.fragment_coupon_list, container, false);

        setUpActivity();

        _addCouponText = _main.findViewById(R.id.editText);
        Button addCoupon = _main.findViewById(R.id.btnSubmit);
        ListView couponsListView = _main.findViewById(R.id.listView);
        // Delete taps arrive through CouponDeleteClick, which sends a remove request by coupon id.
        _adapter = new ListCouponsAdapter(getActivity(), _list, new CouponDeleteClick());

        addCoupon.setOnClickListener(_addCouponClickListener);
        _addCouponText.setOnEditorActionListener(_editorListener);

        // The empty view shows while the list has no coupons, including before the first answer
        // arrives.
        couponsListView.setEmptyView(_main.findViewById(R.id.emptyView));
        couponsListView.setAdapter(_adapter);

        return _main;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on each start, so returning to the screen reloads the coupons from the server.
        new CouponsHelper(getControllerActivity()).execute(QueryProtocol.getCouponsGetQuery(), true, _onCouponsGet, CouponsGetProtocol.class);
    }

    private void setUpActivity() {
        Order o = (Order) getActivity();
        if (o != null) {
            o.hideBtnAll();
            o.showBtnBack();
        }
    }

    private void hideKeyboard() {
        KeyboardHelper.hideKeyboard(getControllerActivity(), getControllerActivity().getCurrentFocus());

        _addCouponText.setText("");
        _addCouponText.clearFocus();
    }

    private void addCoupon() {
        // The add query carries the text exactly as typed, and the field is cleared right after
        // sending, without waiting for the answer.
        new CouponsHelper(getControllerActivity()).execute(QueryProtocol.getCouponAddQuery(_addCouponText.getText().toString()), true, _onCouponsGet, CouponAddProtocol.class);

        hideKeyboard();
    }

    private SocketClientInterfaces.OnSocketClientAnswered _onCouponsGet = new SocketClientInterfaces.OnSocketClientAnswered<List<CouponHolder>>() {
        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer<List<CouponHolder>> answer) {
        }

        @Override
        public void showResults(SocketClientInterfaces.Answer<List<CouponHolder>> answer) {
            // The list the adapter reads changes on the main thread only.
            if (isActive()) {
                _list.clear();
                // addAll throws if the result is null, so every answer routed here must carry a
                // list.
                _list.addAll(answer.getResult());
                _adapter.notifyDataSetChanged();
            }
        }
    };

    private class CouponDeleteClick implements OnCouponDeleteClick {
        @Override
        public void onClick(int position, int id) {
            // The remove callback keeps the coupon id rather than the position, so the local
            // removal matches what the server removed.
            new CouponsHelper(getControllerActivity()).execute(QueryProtocol.getCouponRemoveQuery(id), true, new OnCouponsRemove(id), CouponRemoveProtocol.class);
        }
    }

    private class OnCouponsRemove implements SocketClientInterfaces.OnSocketClientAnswered {
        private int _id;

        public OnCouponsRemove(int id) {
            _id = id;
        }

        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer answer) {
        }

        @Override
        public void showResults(SocketClientInterfaces.Answer answer) {
            // Found by id, as the list may have been reloaded since the tap.
            if (isActive()) {
                // Only the first coupon with that id is removed; breaking right after the removal
                // also stops the for-each loop from going on over a changed list.
                for (CouponHolder coupon : _list) {
                    if (coupon.getId() == _id) {
                        _list.remove(coupon);
                        break;
                    }
                }
                // The adapter is notified even when no coupon matched.
                _adapter.notifyDataSetChanged();
            }
        }
    }
}
