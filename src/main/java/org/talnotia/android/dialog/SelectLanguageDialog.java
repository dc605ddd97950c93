/*
 * Shows MainConstants.SUPPORTED_LANGUAGES as a single-choice radio list and passes each tap's
 * position to the params' item click listener. The position is the index into that array.
 */
package org.talnotia.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import org.talnotia.R;
import org.talnotia.android.holder.ViewHolder;
import org.talnotia.constants.MainConstants;

public class SelectLanguageDialog extends MainDialog {

    /**
     * Stays at -1 until a tap, so the list opens with no language checked.
     */
    private int _selectedItemId = -1;
    private ListRadioButtonAdapter _adapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (getDialogParams() != null) {
            builder.setView(createView());
        }
        return builder.create();
    }

    private View createView() {
        View ll = createView(R.layout.dialog_select_radio_button, R.string.select, R.string.cancel, R.drawable.ic_dialog_language);
        ListView listView = ll.findViewById(R.id.listView);
        listView.setOnItemClickListener(new ItemClickListener());
        _adapter = new ListRadioButtonAdapter();
        listView.setAdapter(_adapter);
        return ll;
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            _selectedItemId = position;
            // Redraws the list so that only the tapped row shows as checked; getView works out
            // each check from _selectedItemId.
            _adapter.notifyDataSetChanged();
            if (getDialogParams().getItemOnClickListener() != null) {
                // The position is passed as the 'which' argument, so the listener can use it to
                // index SUPPORTED_LANGUAGES.
                getDialogParams().getItemOnClickListener().onClick(getDialog(), position);
            }
        }
    }

    private class ListRadioButtonAdapter extends BaseAdapter {
        public int getCount() {
            // The count and the items come from the constant array, not from the dialog params.
            return MainConstants.SUPPORTED_LANGUAGES.length;
        }

        public Object getItem(int position) {
            return MainConstants.SUPPORTED_LANGUAGES[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.radio_button, null);
                holder = new ViewHolder();
                holder.setRadioButton(convertView.findViewById(R.id.radioButton));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.getRadioButton().setText(MainConstants.SUPPORTED_LANGUAGES[position]);
            holder.getRadioButton().setId(position);
            // Set on every bind, so a recycled row does not keep a stale check.
            holder.getRadioButton().setChecked(position == _selectedItemId);
            return convertView;
        }

    }
}
