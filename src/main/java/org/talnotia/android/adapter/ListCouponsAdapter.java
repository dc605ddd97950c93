/*
 * Shows coupons as rows with code, value, expiry and usage count, and dims any coupon that can no
 * longer be used. The inner ViewHolder looks up the row widgets once and is kept in the view's
 * tag. On every bind, each delete button gets a new listener that passes the row position and
 * coupon id to the OnCouponDeleteClick given at construction, which does the actual removal.
 */
package org.talnotia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.talnotia.R;
import org.talnotia.android.Functions;
import org.talnotia.android.holder.CouponHolder;
import org.talnotia.android.interfaces.OnCouponDeleteClick;

public class ListCouponsAdapter extends BaseAdapter
{
	private Context _context;
	private List<CouponHolder> _list;
	private OnCouponDeleteClick _deleteInterface;

	public ListCouponsAdapter(Context context,
	                          List<CouponHolder> list,
	                          OnCouponDeleteClick deleteListener)
	{
		super();
		_context = context;
		_list = list;
		_deleteInterface = deleteListener;
	}

	@Override
	public int getCount()
	{
		return _list.size();
	}

	@Override
	public CouponHolder getItem(int position)
	{
		// A position past the end gives null instead of throwing; getView, by contrast, indexes
		// the list directly.
		return position < _list.size() ? _list.get(position) : null;
	}

	@Override
	public long getItemId(int position)
    {
        // Row ids are positions, so they change when the list changes; the coupon id reaches the
        // caller through the delete listener instead.
        return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final CouponHolder item = _list.get(position);
		ViewHolder holder;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(_context).inflate(
					R.layout.list_item_coupon, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// A null entry returns the row without binding anything.
		if (item == null) return convertView;
		boolean isUsed = isUsed(item);
		// mark as used
		holder.getView().setAlpha(isUsed ? 0.3f : 1f);
		// coupon code
		holder.getTextCode().setText(item.getCode());
		// value
		holder.getTextPrice().setText(Functions.getInstance().formatPrice(item.getPriceLimit()));
		// expire date
		holder.getTextValidThrough().setText(item.getExpireAt().getDateString());
		// number of usages
		holder.getTextUsedCount().setText(getTextUsed(item));
		// set button listener
		holder.getButtonDelete().setOnClickListener(
				new AdapterOnClickListener(position, item.getId()));
		return convertView;
	}

	// check if coupon is inactive, expired or passed thru all the available usages
	private boolean isUsed(CouponHolder coupon)
	{
		// An available count of zero or less means unlimited uses, so only a limited coupon can be
		// used up. 5 uses of 5 counts as used, 3 of 5 does not, and 12 uses with no limit never
		// does.
		return !coupon.isActive() || coupon.getExpireAt().isExpired() ||
				(coupon.getAvailableCount() > 0 &&
						coupon.getUsedCount() == coupon.getAvailableCount());
	}

	// text label with the number of usages
	private String getTextUsed(CouponHolder coupon)
	{
		// Locale.ENGLISH keeps Western digits whatever the app language is. For example, 3 uses of
		// 5 gives 3/5, and 3 uses with no limit gives 3/∞.
		return coupon.getAvailableCount() > 0 ?
				String.format(Locale.ENGLISH, "%d/%d",
						coupon.getUsedCount(), coupon.getAvailableCount()) :
				String.format(Locale.ENGLISH, "%d/∞", coupon.getUsedCount());
	}

	/**
	 * Captures the position and id at bind time; a reused row gets a new listener on its next
	 * bind.
	 */
	private class AdapterOnClickListener implements View.OnClickListener
	{
		private int _position, _id;

		public AdapterOnClickListener(int position, int id)
		{
			_position = position;
			_id = id;
		}

		@Override
		public void onClick(View v)
		{
			_deleteInterface.onClick(_position, _id);
		}
	}

	private class ViewHolder
	{
		private View _view;
		private TextView _textCode, _textPrice, _textUsedCount, _textValidThrough;
		private LinearLayout _buttonDelete;

		ViewHolder(View view)
		{
			// _view is an inner layout, not the row root, so the dimming alpha applies to that
			// layout only.
			_view = view.findViewById(R.id.linearLayout1);
			_textCode = view.findViewById(R.id.textCode);
			_textPrice = view.findViewById(R.id.textPrice);
			_textValidThrough = view.findViewById(R.id.textDate);
			_textUsedCount = view.findViewById(R.id.textCount);
			_buttonDelete = view.findViewById(R.id.btnDelete);
		}

		public View getView()
		{
			return _view;
		}

		public TextView getTextCode()
		{
			return _textCode;
		}

		public TextView getTextPrice()
		{
			return _textPrice;
		}

		public TextView getTextValidThrough()
        {
            return _textValidThrough;
        }

		public TextView getTextUsedCount()
        {
            return _textUsedCount;
        }

		public LinearLayout getButtonDelete()
        {
            return _buttonDelete;
        }
	}
}
