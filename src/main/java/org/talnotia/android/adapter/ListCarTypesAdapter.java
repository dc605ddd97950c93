/*
 * Binds car types to list rows and reuses row views through a ViewHolder kept in each view's tag.
 * Only entries with a positive id that are active are drawn. Every other entry keeps its row, but
 * the row shrinks to one pixel and is hidden, so positions and ids still match the backing list.
 * The group price line appears only when the adapter was built with isGroup true.
 */
package org.talnotia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.talnotia.R;
import org.talnotia.android.StaticVariables;
import org.talnotia.android.holder.CarTypeHolder;
import org.talnotia.android.holder.CarTypesHolder;
import org.talnotia.android.holder.ViewHolder;

public class ListCarTypesAdapter extends BaseAdapter
{
	private Context _context;
	private ArrayList<CarTypeHolder> _list;
	/**
	 * Set at construction; it controls the group price line for every row.
	 */
	private boolean _isGroup = false;
	
	public ListCarTypesAdapter(Context context,
                               ArrayList<CarTypeHolder> list, boolean isGroup)
	{
		super();
		_context = context;
		_list = list;
		_isGroup = isGroup;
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
		// Ids come from the car type itself, not from the position.
		return _list.get(position).getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CarTypeHolder item = null;
		// A position past the end leaves item null, and the row is returned blank after the layout
		// reset.
		if(position < _list.size()) item = _list.get(position);
        ViewHolder holder;
		if(convertView == null)
		{
			convertView = LayoutInflater.from(_context).inflate(
					R.layout.list_item_car_type, null);
            holder = new ViewHolder();
            holder.setImageView((ImageView)
                    convertView.findViewById(R.id.imageView));
            holder.setTextTitle((TextView)
                    convertView.findViewById(R.id.textTitle));
            holder.setTextBoardingPrice((TextView)
                    convertView.findViewById(R.id.textBoardingPrice));
            holder.setTextGroupPrice((TextView)
                    convertView.findViewById(R.id.textGroupPrice));
            holder.setTextPrice((TextView)
                    convertView.findViewById(R.id.textPrice));
            holder.setCheckBox((CheckBox)
                    convertView.findViewById(R.id.checkBox));
            convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
        // Visibility and height are reset on every bind, because a reused view may have been
        // collapsed for a hidden entry before.
        convertView.setVisibility(View.VISIBLE);
        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
		if(item == null) return convertView;
		// active car type
		if(item.getId() > 0 && item.isActive())
        {
            holder.getImageView().setImageResource(
                    CarTypesHolder.getCarTypeImageId(item.getId()));
            holder.getTextTitle().setText(item.getTitle(
                    StaticVariables.getClient().getLanguage()));
            holder.getTextBoardingPrice().setText(_context.getString(
                    R.string.template_boarding_price, item.getBoardingPrice()));
            holder.getTextPrice().setText(_context.getString(
                    R.string.template_distance_price, item.getPrice()));
            // The checked state drives both the checkbox and the image's selected state, so the
            // two stay in step.
            holder.getCheckBox().setChecked(item.isChecked());
            holder.getImageView().setSelected(item.isChecked());
            // allow to order as a group
            if (_isGroup)
            {
                holder.getTextGroupPrice().setText(_context.getString(
                        R.string.template_group_price, item.getGroupPrice()));
                holder.getTextGroupPrice().setVisibility(View.VISIBLE);
            }
            else holder.getTextGroupPrice().setVisibility(View.GONE);
        }
		else
        {
            // A hidden entry keeps a row that is one pixel high and GONE, rather than being
            // dropped from the list.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
            convertView.setVisibility(View.GONE);
        }
		return convertView;
	}
}
