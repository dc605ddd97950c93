/*
 * Shows the dialog params' items as a single-choice radio list and passes each tap's position to
 * the params' item click listener. The caller learns of the choice only through that item
 * callback. _selectedItemId records the tapped row so the adapter can redraw the radio marks.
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

public class SelectCancelReasonDialog extends MainDialog {

    /**
     * Position of the checked row. It starts at -1, so no row is checked when the dialog opens.
     */
    private int _selectedItemId = -1;
    private ListRadioButtonAdapter _adapter;

    public SelectCancelReasonDialog() {
        // Creating the adapter this early works because it reads getDialogParams() inside its
        // methods, and so needs the params only once the list is drawn.
        _adapter = new ListRadioButtonAdapter();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (getDialogParams() != null) {
            builder.setView(createView());
        }
        return builder.create();
    }

    private View createView() {
        View ll = createView(R.layout.dialog_select_radio_button, R.string.select, R.string.close, R.drawable.ic_dialog_warning);
        ListView listView = ll.findViewById(R.id.listView);
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setAdapter(_adapter);
        return ll;
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            _selectedItemId = position;
            // Redraws the list so the old row unchecks and the new one checks; getView works out
            // each check from _selectedItemId.
            _adapter.notifyDataSetChanged();
            if (getDialogParams().getItemOnClickListener() != null) {
                getDialogParams().getItemOnClickListener().onClick(getDialog(), position);
            }
        }
    }

    private class ListRadioButtonAdapter extends BaseAdapter {
        public int getCount() {
            // Items are read from the dialog params on every call, so they must be set before the
            // list binds. getView casts each item to String.
            return getDialogParams().getItems().length;
        }

        public Object getItem(int position) {
            return getDialogParams().getItems()[position];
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
            holder.getRadioButton().setText((String) getDialogParams().getItems()[position]);
            holder.getRadioButton().setId(position);
            // Set on every bind, so a recycled row does not keep the previous row's mark.
            holder.getRadioButton().setChecked(position == _selectedItemId);
            return convertView;
        }

    }
}
