/*
 * Supplies menu rows, each an icon and a title, to the base MainMenuAdapter. Row views are reused
 * through the shared ViewHolder kept in each view's tag.
 */
package org.talnotia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilevel.androidtools.adapter.MainMenuAdapter;
import com.prilevel.androidtools.holder.MenuItemHolder;

import java.util.ArrayList;

import org.talnotia.R;
import org.talnotia.android.holder.ViewHolder;

public class MenuAdapter extends MainMenuAdapter
{
	private Context _context;
	private ArrayList<MenuItemHolder> _list;
	
	public MenuAdapter(Context context, ArrayList<MenuItemHolder> list)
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
		// Row ids are the menu item ids, not positions.
		return _list.get(position).getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		MenuItemHolder item = null;
		// A position past the end leaves item null, and the row is returned without binding.
		if(position < _list.size()) item = _list.get(position);
		ViewHolder holder;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(_context).inflate(
					R.layout.menu_item, null);
			holder = new ViewHolder();
			holder.setImageView((ImageView)
					convertView.findViewById(R.id.imageView1));
			holder.setTextView((TextView)
					convertView.findViewById(R.id.textView1));
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		if (item == null) return convertView;
		holder.getImageView().setImageDrawable(item.getDrawable());
		// getTitleId goes to setText as a resource id, so it has to name a string resource.
		holder.getTextView().setText(item.getTitleId());
		return convertView;
	}
}
