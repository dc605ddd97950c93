/*
 * Collects a street, house and apartment and hands back an AddressFromMapHolder through the dialog
 * params' result callback. The street field autocompletes through PlacesAutoCompleteAdapter.
 * _address holds the suggestion matched to the current street text, and every street edit clears
 * it, so the text has to be matched again after typing. The positive button validates the street
 * (and the house in SELECT_ADDRESS_FROM mode), adds coordinates through GeocodeHelper, then
 * reports and dismisses. An establishment pick first fetches place details over HTTP; the answer
 * comes back to CustomOnAddressSearched, which rewrites the fields.
 */
package org.talnotia.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.prilevel.androidtools.helper.KeyboardHelper;
import com.prilevel.androidtools.network.HttpHelper;

import org.talnotia.R;
import org.talnotia.android.Functions;
import org.talnotia.android.adapter.PlacesAutoCompleteAdapter;
import org.talnotia.android.helper.GeocodeHelper;
import org.talnotia.android.holder.AddressFromMapHolder;
import org.talnotia.android.holder.CityHolder;
import org.talnotia.android.interfaces.OnAddressSearched;
import org.talnotia.android.listener.EditTextFocusChangeListener;
import org.talnotia.constants.EnumConstants;
import org.talnotia.http.answer.GeoAnswer;
import org.talnotia.http.request.GeocodeRequest;

public class SelectAddressDialog extends MainDialog {

    private AutoCompleteTextView _editStreet;
    private EditText _editHouse;
    private EditText _editApartment;
    /**
     * The suggestion matched to the street text, or null when the text has no match yet. It is set
     * from the init value, by isCorrectStreet or by a place-details answer, and StreetTextWatcher
     * resets it.
     */
    private AddressFromMapHolder _address;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (getDialogParams() != null) {
            builder.setView(createView());
        }
        return builder.create();
    }

    @Override
    public void onStop() {
        super.onStop();
        getControllerActivity().stopProgress();
    }

    private View createView() {
        View ll = createView(R.layout.dialog_select_address, R.string.select, R.string.cancel, R.drawable.ic_dialog_location);
        // The fields are prefilled before StreetTextWatcher is attached further down, so these
        // setText calls leave _address in place.
        _address = (AddressFromMapHolder) getDialogParams().getInitValue();
        _editStreet = ll.findViewById(R.id.editStreet);
        _editHouse = ll.findViewById(R.id.editHouse);
        _editApartment = ll.findViewById(R.id.editApartment);
        if (_address != null) {
            _editStreet.setText(_address.getStreet() + ", " + _address.getProvince());
            _editHouse.setText(_address.getHouse());
            _editApartment.setText(_address.getApartment());
            _editStreet.setSelection(_editStreet.length());
            _editHouse.setSelection(_editHouse.length());
            _editApartment.setSelection(_editApartment.length());
            _editStreet.dismissDropDown();
        }
        // The dialog params' tag is cast to Location for the adapter, so it must hold a Location
        // or null.
        _editStreet.setAdapter(new PlacesAutoCompleteAdapter(getContext(), R.layout.dropdown_item, (Location) getDialogParams().getTag()));
        _editStreet.setOnItemClickListener(new CustomOnItemClickListener());
        _editStreet.setOnFocusChangeListener(new EditStreetOnFocusChangeListener());
        _editStreet.addTextChangedListener(new StreetTextWatcher());
        // Only the 'from' mode checks the house on focus loss and shows the apartment. INVISIBLE
        // hides the apartment field but keeps its space in the layout.
        if (getMode() == EnumConstants.DIALOG_MODE.SELECT_ADDRESS_FROM) {
            _editHouse.setOnFocusChangeListener(new EditTextFocusChangeListener(_editHouse, getString(R.string.error_empty_house)));
        } else {
            _editApartment.setVisibility(View.INVISIBLE);
        }
        getDialogParams().setOnClickListener(new BtnClick());
        return ll;
    }

    private class BtnClick implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (getMode() == EnumConstants.DIALOG_MODE.SELECT_ADDRESS_TO) {
                        setAddressTo();
                    } else {
                        // The && skips the house check when the street fails. This order matters:
                        // isCorrectHouse writes into _address, and in this mode _address is
                        // non-null only after isCorrectStreet returns true.
                        if (isCorrectStreet(0) && isCorrectHouse()) {
                            setAddressFrom();
                        }
                    }
                    break;
                default:
                    dismiss();
            }
        }
    }

    /**
     * Validates the street text. When the text has no match yet, binds _address to the adapter
     * result at position: 0 for typed text, the clicked row for a pick. For example, typed text
     * with three suggestions takes the first. An empty street passes only outside 'from' mode,
     * where it clears the address. An establishment starts a place-details request and returns
     * true at once, before the details arrive.
     */
    private boolean isCorrectStreet(int position) {
        if (Functions.getInstance().isEmpty(_editStreet)) {
            if (getMode() == EnumConstants.DIALOG_MODE.SELECT_ADDRESS_TO) {
                _address = null;
                return true;
            }
            _editStreet.setError(getString(R.string.error_empty_street));
            return false;
        } else {
            if (_address == null) {
                PlacesAutoCompleteAdapter adapter = (PlacesAutoCompleteAdapter) _editStreet.getAdapter();
                if (adapter.getCount() > 0) {
                    AddressFromMapHolder address = adapter.getResults().get(position);
                    if (address.isEstablishment()) {
                        getPlaceDetails(address.getPlaceId(), new CustomOnAddressSearched());
                    } else {
                        // setText fires StreetTextWatcher, which nulls _address, so the assignment
                        // below has to come after it.
                        _editStreet.setText(address.toString());
                        _editStreet.setSelection(_editStreet.getText().length());
                        _editStreet.dismissDropDown();
                    }

                    _address = address;
                    return true;
                }
                _editStreet.setError(getString(R.string.error_bad_street));
                // With no suggestions the text is rejected and cleared, and _address stays null.
                _editStreet.setText("");
                return false;
            }
            return true;
        }
    }

    /**
     * Needs a non-null _address. BtnClick calls this only after isCorrectStreet(0) succeeds in
     * 'from' mode, which guarantees it.
     */
    private boolean isCorrectHouse() {
        if (Functions.getInstance().isEmpty(_editHouse)) {
            _editHouse.setError(getString(R.string.error_empty_house));
            _editHouse.requestFocus();
            return false;
        } else {
            _address.setHouse(_editHouse.getText().toString());
            return true;
        }
    }

    /**
     * Receives place-details answers for an establishment pick. A valid answer replaces _address
     * but keeps the pick's comment and place id. An answer without a valid location clears all
     * three fields, shows the no-address message and drops _address.
     */
    private class CustomOnAddressSearched implements OnAddressSearched {
        private String _noAddress;

        CustomOnAddressSearched() {
            _noAddress = getString(R.string.error_no_searched_address);
        }

        @Override
        public void showResult(AddressFromMapHolder addressFromMap) {
            if (!isActive()) {
                return;
            }
            getControllerActivity().stopProgress();
            // The street was edited while the details were pending: the pick they belong to is
            // gone.
            if (_address == null) {
                return;
            }
            if (addressFromMap != null && addressFromMap.isValid()) {
                // Copied before the setText below, because that call fires the watcher and nulls
                // _address.
                addressFromMap.setComment(_address.getComment());
                addressFromMap.setPlaceId(_address.getPlaceId());
                _editStreet.setText(addressFromMap.getComment() + ", " + addressFromMap.getStreet() + ", " + addressFromMap.getProvince());
                _editHouse.setText(addressFromMap.getHouse());
                _editStreet.setSelection(_editStreet.length());
                _editHouse.setSelection(_editHouse.length());
                _editStreet.dismissDropDown();
                _address = addressFromMap;
            }
            // After a valid answer, _address is now the answer itself. Otherwise it is still the
            // original pick, and only the coordinates are taken from the answer.
            if (addressFromMap != null && addressFromMap.isValidLocation()) {
                _editStreet.dismissDropDown();
                _address.setLat(addressFromMap.getLat());
                _address.setLng(addressFromMap.getLng());
            } else {
                _editStreet.setText(_noAddress);
                _editHouse.setText("");
                _editApartment.setText("");
                _editStreet.setSelection(_editStreet.length());
                _address = null;
            }
        }
    }

    /**
     * Geocodes synchronously through GeocodeHelper and passes the result straight to
     * showAddressResult, which stops the progress started here.
     */
    private void getLatLng(AddressFromMapHolder address, boolean isEstablishment) {
        getControllerActivity().startProgress();
        GeocodeHelper geocodeHelper = new GeocodeHelper();
        AddressFromMapHolder result = geocodeHelper.getAddress(requireContext(), address);
        showAddressResult(result, isEstablishment);
    }

    /**
     * Sends the place-details request. GeoAnswer delivers the result to listener, whose showResult
     * stops this progress.
     */
    private void getPlaceDetails(String placeId, OnAddressSearched listener) {
        getControllerActivity().startProgress();
        HttpHelper.getInstance().call(requireContext(), new GeocodeRequest(placeId), new GeoAnswer(requireContext(), listener));
    }

    // Without coordinates the current address is still returned when the second argument is set.
    private void showAddressResult(AddressFromMapHolder responseAddress, boolean isEstablishment) {
        // An answer that arrives once the dialog is gone or hidden is dropped.
        if (getDialog() == null || !getDialog().isShowing()) {
            return;
        }
        getControllerActivity().stopProgress();

        // The coordinates are copied onto _address rather than the response being used, so the
        // house and apartment entered in the dialog are kept.
        if (responseAddress != null && _address != null) {
            _address.setLat(responseAddress.getLat());
            _address.setLng(responseAddress.getLng());
            getDialogParams().getOnDialogResult().showResult(getMode(), _address);
            dismiss();
            return;
        }

        // Only setAddressTo passes true, so a destination is reported even when _address is null.
        // On the 'from' path a failed geocode reports nothing.
        if (isEstablishment) {
            getDialogParams().getOnDialogResult().showResult(getMode(), _address);
            dismiss();
        }
    }

    private class StreetTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any street change, typed or set in code, drops the match, so the next validation
            // looks up a suggestion again.
            _address = null;
        }
    }

    private class EditStreetOnFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Leaving the field runs the full validation against the first suggestion, so it may
            // bind _address or clear the text. The error is removed only when the check passes.
            if (!hasFocus && isCorrectStreet(0)) {
                _editStreet.setError(null);
            }
        }
    }

    private class CustomOnItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // When _address is null, this binds the adapter result at the clicked position rather
            // than the first one.
            isCorrectStreet(position);
            KeyboardHelper.hideKeyboard(getActivity());
        }
    }

    private void setAddressFrom() {
        // The city is looked up by the address's city title. Only an id above -1 lets the address
        // go on to geocoding; otherwise a toast is shown and nothing is reported.
        CityHolder city = Functions.getInstance().getCity(getActivity(), _address.getCity().getTitle(), true);
        if (city.getId() > -1) {
            _address.setCity(city);
            _address.setApartment(_editApartment.getText() != null ? _editApartment.getText().toString() : "");
            getLatLng(_address, false);
        } else {
            Toast.makeText(getActivity(), R.string.msg_city_inactive, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An empty street gives no destination, and typed text takes the first suggestion. A street
     * that matches nothing keeps the dialog open with its error.
     */
    private void setAddressTo() {
        if (isCorrectStreet(0)) {
            if (_address != null) {
                // The house is copied here because isCorrectHouse is not run in this mode.
                _address.setHouse(_editHouse.getText().toString());
                getLatLng(_address, true);
            } else {
                showAddressResult(null, true);
            }
        }
    }
}
