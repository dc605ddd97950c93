/*
 * Lists the user's past orders and refreshes them on resume or on pull-down. Each refresh opens a
 * new TCP client, whose connect callback sends an initialize query. The initialize answer requests
 * the history, and the history answer refills the shared list. The positive or negative result
 * then stops both spinners. Tapping an entry opens the rating screen for that order.
 */
package org.talnotia.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prilevel.androidtools.network.SocketClientInterfaces;

import java.util.ArrayList;
import java.util.List;

import org.talnotia.R;
import org.talnotia.android.TCPClient;
import org.talnotia.android.activity.Order;
import org.talnotia.android.adapter.ListOrdersHistoryAdapter;
import org.talnotia.android.holder.OrderHistoryHolder;
import org.talnotia.constants.EnumConstants;
import org.talnotia.protocol.InitializeProtocol;
import org.talnotia.protocol.OrdersHistoryProtocol;
import org.talnotia.protocol.QueryProtocol;

public class OrdersListFragment extends SwipeFragment {

	private ListOrdersHistoryAdapter _adapter;
	/**
	 * Starts empty, so the empty view shows until the first history answer arrives.
	 */
	private ArrayList<OrderHistoryHolder> _list = new ArrayList<OrderHistoryHolder>();

	@Override
	public EnumConstants.FRAGMENT get() {
		return EnumConstants.FRAGMENT.ORDER_LIST;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_main = inflater.inflate(R.layout.fragment_orders_list, container, false);
		// The layout must be assigned to _main before this call, because SwipeFragment wraps
		// _main. Afterwards _main is the wrapper, and the lookups below still reach views inside
		// it.
		_main = super.onCreateView(inflater, container, savedInstanceState);

		setTitle(R.string.title_order_history);
		setUpActivity();

		ListView listView = _main.findViewById(R.id.listView);
		_adapter = new ListOrdersHistoryAdapter(getActivity(), _list);

		listView.setEmptyView(_main.findViewById(R.id.emptyView));
		listView.setAdapter(_adapter);
		listView.setOnItemClickListener(new ListItemClick());

		getSwipeRefreshLayout().setView(listView);
		getSwipeRefreshLayout().setOnRefreshListener(new ListViewRefreshListener());

		return _main;
	}

	private class ListItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Bundle bundle = new Bundle();
			// RatingFragment reads the holder back under the same "order" key.
			bundle.putParcelable("order", _list.get(position));

			_fragmentController.changeFragment(getControllerActivity(),
				_fragmentController.getFragment(getControllerActivity(), EnumConstants.FRAGMENT.ORDER_RATING, bundle, true, false),
				EnumConstants.FRAGMENT.ORDER_RATING, true);
		}
	}

	private class ListViewRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
		@Override
		public void onRefresh() {
			refreshList();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		_socketServerInterfaces.setSocketClientActions(new CustomSocketServerActions());
		_socketServerInterfaces.addOnAnsweredFront(InitializeProtocol.class.getSimpleName(), _onInitialize);
		_socketServerInterfaces.addOnAnswered(OrdersHistoryProtocol.class.getSimpleName(), _onOrdersHistory);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Progress is started only here and not on pull-down, where the swipe spinner serves
		// instead. Both are stopped in the result callbacks.
		getControllerActivity().startProgress();

		refreshList();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Only the history handler is removed. The actions and the initialize handler are set
		// again on the next onStart.
		_socketServerInterfaces.removeOnAnswered(OrdersHistoryProtocol.class.getSimpleName(), _onOrdersHistory);
	}

	private void setUpActivity() {
		Order activity = (Order)getActivity();
		if(activity != null) {
			activity.hideBtnAll();
			activity.showBtnBack();
		}
	}

	private void refreshList() {
		// A new client is built per refresh, and the previous _server reference is overwritten.
		_server = new TCPClient(getControllerActivity(), _socketServerInterfaces, true);
		_server.startListener();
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
			getSwipeRefreshLayout().setRefreshing(false);

			getControllerActivity().stopProgress();
			// Notifies again after the final result, in addition to the notify in showResults.
			_adapter.notifyDataSetChanged();
		}

		@Override
		public void onNegativeResult(int result) {
			getSwipeRefreshLayout().setRefreshing(false);

			getControllerActivity().stopProgress();
		}
	}

	private SocketClientInterfaces.OnSocketClientAnswered _onInitialize = new SocketClientInterfaces.OnSocketClientAnswered() {
		@Override
		public void showResultsInBackground(SocketClientInterfaces.Answer answer) {
			if(_server != null) {
				_server.setInitialized();
				// History is requested only after the server has answered the initialize query.
				_server.send(QueryProtocol.getOrdersHistoryQuery(), false);
			}
		}

		@Override
		public void showResults(SocketClientInterfaces.Answer answer) {
			
		}
	};

	private SocketClientInterfaces.OnSocketClientAnswered _onOrdersHistory = new SocketClientInterfaces.OnSocketClientAnswered<List<OrderHistoryHolder>>() {
		@Override
		public void showResultsInBackground(SocketClientInterfaces.Answer<List<OrderHistoryHolder>> answer) {
		}

		@Override
		public void showResults(SocketClientInterfaces.Answer<List<OrderHistoryHolder>> answer) {
			// The list is refilled in place rather than replaced, because the adapter holds this
			// same list instance; on the main thread, with the adapter told at once.
			_list.clear();
			_list.addAll(answer.getResult());
			_adapter.notifyDataSetChanged();
		}
	};
}
