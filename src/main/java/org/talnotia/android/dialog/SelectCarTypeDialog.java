/*
 * Lets the user check several car types in the list from StaticVariables and confirms only when at
 * least one is checked. getDefaults copies the checked flags into _defaults when the view is
 * built. onStop puts them back through setDefaults unless the positive button cleared _needReset.
 * onStart sets _needReset again each time the dialog starts.
 */
package org.talnotia.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import org.talnotia.R;
import org.talnotia.android.StaticVariables;
import org.talnotia.android.adapter.ListCarTypesAdapter;
import org.talnotia.android.holder.CarTypeHolder;
import org.talnotia.android.holder.CarTypesHolder;

/**
 * Toggles the checked flags directly on the shared car types. A snapshot taken when the view is
 * built is restored when the dialog is dismissed, unless the choice was confirmed.
 */
public class SelectCarTypeDialog extends MainDialog {

    private ListCarTypesAdapter _adapter;
    /**
     * Snapshot of the checked flags with six slots, indexed by list position in getDefaults and
     * setDefaults. The car type list must therefore hold at most six entries.
     */
    private boolean[] _defaults = new boolean[6];
    private CarTypesHolder _carTypes = StaticVariables.getCarTypes();
    private boolean _needReset = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (getDialogParams() != null) {
            builder.setView(createView());
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set again on every start. Only the confirm path clears it, just before dismissing.
        _needReset = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancel, back and any other dismissal restore the snapshot; a stop that keeps the dialog
        // (the app sent to the background) keeps the toggles.
        if (_needReset && isRemoving()) {
            setDefaults();
        }
    }

    private View createView() {
        View ll = createView(R.layout.dialog_select_car_type, R.string.select, R.string.cancel, R.drawable.ic_dialog_car_type);
        ListView listView = ll.findViewById(R.id.listView);
        getDefaults();
        _adapter = new ListCarTypesAdapter(getActivity(), _carTypes.getList(), (Boolean) getDialogParams().getInitValue());
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setAdapter(_adapter);
        getDialogParams().setOnClickListener(new BtnClick());

        return ll;
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            CarTypeHolder holder = _carTypes.getList().get(position);
            // Flips the flag on the holder from the shared list itself; only the snapshot can undo
            // it.
            holder.setChecked(!holder.isChecked());
            _adapter.notifyDataSetChanged();
        }
    }

    private class BtnClick implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Example: with every type unchecked, pressing select shows the toast and
                    // leaves the flags as toggled. The result passes null, because the selection
                    // lives in the shared holders.
                    if (_carTypes.getSelectedCarTypesCount() > 0) {
                        getDialogParams().getOnDialogResult().showResult(getMode(), null);
                        // Cleared before dismiss, so the onStop that follows keeps the confirmed
                        // flags.
                        _needReset = false;
                        dismiss();
                    } else {
                        Toast.makeText(getActivity(), R.string.error_no_car_type_selected, Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    dismiss();
                    break;
            }
        }
    }

    private void setDefaults() {
        for (int i = 0; i < _carTypes.getList().size(); i++) {
            _carTypes.getList().get(i).setChecked(_defaults[i]);
        }
        // _adapter is set only in createView, which runs only when dialog params exist.
        if (_adapter != null) {
            _adapter.notifyDataSetChanged();
        }
    }

    private void getDefaults() {
        // Reads the flags in the same list order that setDefaults writes them back.
        for (int i = 0; i < _carTypes.getList().size(); i++) {
            _defaults[i] = _carTypes.getList().get(i).isChecked();
        }
    }
}
