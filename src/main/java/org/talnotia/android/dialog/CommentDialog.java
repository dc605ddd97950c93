/*
 * Builds a dialog for a free-text comment plus a list of tickable attributes. The initial value is
 * an Object[] of {String text, int mask}. setAttributes loads the attribute list, and createView
 * then binds that list to a ListView through Adapter, so setAttributes must come first. The
 * attributes' checked flags are shared: the Adapter rows write them and getAttributes reads them.
 * Select reports {text, sum of ticked ids} to the result callback, and any other button only
 * dismisses.
 */
package org.talnotia.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import org.talnotia.R;
import org.talnotia.android.StaticVariables;
import org.talnotia.android.holder.AttributeHolder;
import org.talnotia.android.holder.UserInfoHolder;
import org.talnotia.android.holder.ViewHolder;
import org.talnotia.db.MainDBAdapter;

public class CommentDialog extends MainDialog {
	private AttributeHolder[] _attributes;
	private EditText _editText;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder result=new AlertDialog.Builder(getContext());
		// Both steps read the dialog params, so without params the dialog is created with no view
		// at all.
		if (getDialogParams()!=null) {
			setAttributes();
			result.setView(createView());
		}
		return result.create();
	}

	private View createView() {
		View result=createView(R.layout.dialog_comment, R.string.select, R.string.cancel, R.drawable.ic_dialog_comment);
		Object[] initValue=(Object[])getDialogParams().getInitValue();
		_editText=result.findViewById(R.id.editText);
		// initValue[0] must be a String and initValue[1] an Integer, or these casts throw
		// ClassCastException.
		_editText.setText((String)initValue[0]);
		((ListView)result.findViewById(R.id.listView)).setAdapter(new Adapter((int)initValue[1]));
		// MainDialog forwards every button tap to the listener stored in the params, so
		// registering BtnClick here routes Select and Cancel to this class.
		getDialogParams().setOnClickListener(new BtnClick());

		return result;
	}

	private void setAttributes() {
		UserInfoHolder userInfo=StaticVariables.getClient().getUserInfo();
		// The credits entry, with id 2, is offered only when user info exists and has more than
		// zero credits; otherwise null is passed to the database adapter.
		AttributeHolder creditAttribute=(userInfo!=null && userInfo.getCredits()>0)?new AttributeHolder(2, getString(R.string.label_use_credits, userInfo.getCredits())):null;
		_attributes=MainDBAdapter.getInstance(getContext()).getAttributes(creditAttribute);
	}

	/**
	 * Adds up the ids of the ticked attributes. For example, ticked ids 1 and 4 give 5, which fed
	 * back as initValue[1] re-ticks both through the Adapter's bit test. Nothing ticked gives 0.
	 */
	private int getAttributes() {
		int result=0;
		for (AttributeHolder attributeHolder:_attributes) {
			if (attributeHolder.isChecked()) {
				result+=attributeHolder.getId();
			}
		}
		return result;
	}

	private Object[] getResults() {
		return new Object[]{_editText.getText().toString(), getAttributes()};
	}

	private class Adapter extends BaseAdapter {
		private int _checkedAttributes = 0;

		Adapter(int checkedAttributes) {
			_checkedAttributes = checkedAttributes;
			// An attribute counts as selected when its id bit is set in the initial mask. With
			// mask 5 and id 4, 5 & 4 = 4 > 0. Set once here, so a rebound row keeps the user's tick.
			for (AttributeHolder attribute:_attributes) {
				attribute.setChecked((_checkedAttributes & attribute.getId())>0);
			}
		}

		@Override
		public int getCount() {
			return _attributes.length;
		}

		@Override
		public Object getItem(int position) {
			return _attributes[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A position past the array yields null, and the row is then returned without being
			// rebound.
			AttributeHolder item = (position<_attributes.length)?_attributes[position]:null;

			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_attribute, null);
				holder = new ViewHolder();
				holder.setCheckBox(convertView.findViewById(R.id.checkBox));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (item!=null){
				holder.getCheckBox().setText(item.getTitle());
				holder.getCheckBox().setCompoundDrawablesWithIntrinsicBounds(AttributeHolder.getAttributeIcon(item.getId()), 0, R.drawable.checkbox_selector, 0);

				// The new listener is attached before setChecked. A recycled row still holds the
				// previous item's listener, which would otherwise receive the restored state and
				// overwrite that other item's flag.
				holder.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						item.setChecked(isChecked);
					}
				});

				holder.getCheckBox().setChecked(item.isChecked());
			}
			
			return convertView;
		}
	}

	private class BtnClick implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialogInterface, int button) {
			switch (button) {
				case DialogInterface.BUTTON_POSITIVE:
					// Hands the mode and {comment text, attribute sum} to the result callback,
					// then closes the dialog.
					getDialogParams().getOnDialogResult().showResult(getMode(), getResults());
					dismiss();
					break;
				default: dismiss();
			}
		}
	}
}
