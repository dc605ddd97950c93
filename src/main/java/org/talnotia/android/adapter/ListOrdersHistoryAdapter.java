/*
 * Shows past orders as rows with pickup address and province, date, rating and three money
 * amounts. Row views are reused through the shared ViewHolder kept in each view's tag. Values come
 * straight from each OrderHistoryHolder, and all formatting is done here.
 */
package org.talnotia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.talnotia.R;
import org.talnotia.android.holder.OrderHistoryHolder;
import org.talnotia.android.holder.ViewHolder;

public class ListOrdersHistoryAdapter extends BaseAdapter
{
	private Context _context;
	private ArrayList<OrderHistoryHolder> _list;
	
	public ListOrdersHistoryAdapter(Context
            context, ArrayList<OrderHistoryHolder> list)
	{
		super();
		_context = context;
		_list = list;
	}
	
	@Override
	public int getCount()
	{
		return _list.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return _list.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// Row ids are positions; rows carry no order id.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		OrderHistoryHolder item = null;
		// A position past the end leaves item null, and the row is returned without binding.
		if(position < _list.size()) item = _list.get(position);
        ViewHolder holder;
		if(convertView == null)
		{
			convertView = LayoutInflater.from(_context).inflate(
					R.layout.list_item_orders_history, null);
            holder = new ViewHolder();
            holder.setTextAddress((TextView)
                    convertView.findViewById(R.id.textAddress));
            holder.setTextAddressSecond((TextView)
                    convertView.findViewById(R.id.textCity));
            holder.setTextDate((TextView)
                    convertView.findViewById(R.id.textDate));
            holder.setRatingBar((RatingBar)
                    convertView.findViewById(R.id.ratingBar));
            holder.setTextPrice((TextView)
                    convertView.findViewById(R.id.textPrice));
            holder.setTextCredits((TextView)
                    convertView.findViewById(R.id.textCredits));
            holder.setTextRebate((TextView)
                    convertView.findViewById(R.id.textRebate));
            convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		if(item == null) return convertView;
        holder.getTextAddress().setText(item.getAddressFrom().getAddress());
        holder.getTextAddressSecond().setText(item.getAddressFrom().getProvince());
        holder.getTextDate().setText(item.getDate());
        // The stored rating is divided by rating_multiplier to get stars: with a multiplier of 10,
        // a stored 45 shows as 4.5. The float cast keeps the fraction.
        holder.getRatingBar().setRating((float) item.getRating() /
                _context.getResources().getInteger(R.integer.rating_multiplier));
        // Locale.US gives a dot as decimal separator and two decimals, so 12.5 shows as 12.50.
        holder.getTextPrice().setText(
                String.format(Locale.US, "%.2f", item.getPrice()));
        // Orders without payment details show their credits as 0.00.
        holder.getTextCredits().setText(
                String.format(Locale.US, "%.2f", item.getPay() != null ? item.getPay().getCredits() : 0.0));
        holder.getTextRebate().setText(
                String.format(Locale.US, "%.2f", item.getRebate()));
		return convertView;
	}
}
