/*
 * Lists the addresses passed as the init value, each as a radio row with the address and province.
 * The positive button returns the checked address through the result callback. The adapter and
 * BtnClick share the same list instance, so _selectedItemId indexes both alike. A tap only moves
 * the check, and nothing is reported until confirmation. Confirming with no row checked shows a
 * toast instead.
 */
package org.talnotia.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.talnotia.R;
import org.talnotia.android.holder.AddressFromMapHolder;
import org.talnotia.android.holder.AddressHolder;
import org.talnotia.android.holder.ViewHolder;

public class SelectMostPopularAddressDialog extends MainDialog {

    /**
     * Stays at -1 until a row is tapped; BtnClick treats any value above -1 as a choice.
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
        View ll = createView(R.layout.dialog_select_radio_button, R.string.select, R.string.close, R.drawable.ic_dialog_contact);
        ListView listView = ll.findViewById(R.id.listView);
        @SuppressWarnings("unchecked")
        ArrayList<AddressFromMapHolder> list = (ArrayList<AddressFromMapHolder>) getDialogParams().getInitValue();
        listView.setOnItemClickListener(new ItemClickListener());
        _adapter = new ListRadioButtonAdapter(list);
        listView.setAdapter(_adapter);
        getDialogParams().setOnClickListener(new BtnClick(list));
        return ll;
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            _selectedItemId = position;
            // Redraws the list so the radio marks follow the new _selectedItemId.
            _adapter.notifyDataSetChanged();
        }
    }

    private class BtnClick implements DialogInterface.OnClickListener {

        private ArrayList<AddressFromMapHolder> _list;

        BtnClick(ArrayList<AddressFromMapHolder> list) {
            _list = list;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (_selectedItemId > -1) {
                        // Example: after a tap on the third row, _selectedItemId is 2 and the
                        // caller receives _list.get(2).
                        getDialogParams().getOnDialogResult().showResult(getMode(), _list.get(_selectedItemId));
                        dismiss();
                    } else {
                        // No result is sent; the toast asks the user to choose a row first.
                        Toast.makeText(getContext(), R.string.msg_must_select_address, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    dismiss();
                    break;
            }
        }
    }

    private class ListRadioButtonAdapter extends BaseAdapter {

        private ArrayList<AddressFromMapHolder> _list;

        ListRadioButtonAdapter(ArrayList<AddressFromMapHolder> list) {
            _list = list;
        }

        public int getCount() {
            return _list.size();
        }

        public Object getItem(int position) {
            return _list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                // Each row holds a radio button and two text views, for the address line and the
                // province.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.most_popular_address, null);
                holder = new ViewHolder();
                holder.setRadioButton(convertView.findViewById(R.id.radioButton));
                holder.setTextAddress(convertView.findViewById(R.id.textAddress));
                holder.setTextAddressSecond(convertView.findViewById(R.id.textCity));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AddressHolder address = (AddressHolder) getItem(position);
            // Set on every bind, so a recycled row does not keep another row's check.
            holder.getRadioButton().setChecked(position == _selectedItemId);
            // An apartment of "12" appends "-12", and an empty one adds nothing. getApartment must
            // not return null, since length() is called on it.
            holder.getTextAddress().setText(address.getAddress() + (address.getApartment().length() > 0 ? "-" + address.getApartment() : ""));
            holder.getTextAddressSecond().setText(address.getProvince());

            return convertView;
        }

    }
}
