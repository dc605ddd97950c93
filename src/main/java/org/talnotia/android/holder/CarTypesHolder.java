/*
 * Keeps the list of car types and the user's checked selection, and refreshes the list from the
 * database for the default city. setList(Context) only updates entries already in the list,
 * matched by id, so the list must first be filled through setList(ArrayList). After the refresh,
 * inactive types are unchecked, and if nothing is left checked the type with id 1 is checked.
 * Static helpers map car type ids to drawables.
 */
package org.talnotia.android.holder;

import android.content.Context;

import java.util.ArrayList;

import org.talnotia.R;
import org.talnotia.android.Functions;
import org.talnotia.db.MainDBAdapter;

public class CarTypesHolder {
    private ArrayList<CarTypeHolder> _list;

    public ArrayList<CarTypeHolder> getList() {
        return _list;
    }
    /**
     * Keeps the given list itself, so later changes through this holder show up in the caller's
     * list.
     */
    public void setList (ArrayList<CarTypeHolder> value) {
        _list = value;
    }

    public CarTypesHolder () {
        _list = new ArrayList<>();
    }
    public void setList (Context context) {
        setList(context, Functions.getInstance().getDefaultCityId(context));
    }
    private void setList(Context context, int cityId) {
        CarTypeHolder carType;

        // A database row whose id is not already in the list is skipped, and a list entry with no
        // matching row keeps its old values.
        for (CarTypeHolder carTypeFrom : getCarTypesList(context, cityId)) {
            if ((carType = getCarType(carTypeFrom.getId())) != null) {
                carType.setCityId(carTypeFrom.getCityId());
                carType.setTitleLT(carTypeFrom.getTitleLT());
                carType.setTitleEN(carTypeFrom.getTitleEN());
                carType.setTitleRU(carTypeFrom.getTitleRU());
                carType.setBoardingPrice(carTypeFrom.getBoardingPrice());
                carType.setPrice(carTypeFrom.getPrice());
                carType.setGroupPrice(carTypeFrom.getGroupPrice());
                carType.setMinTripPrice(carTypeFrom.getMinTripPrice());
                carType.setActive(carTypeFrom.isActive());
                if (!carType.isActive()) {
                    carType.setChecked(false);
                }
            }
        }
        if (getSelectedCarTypesCount() == 0) {
            selectDefault();
        }
    }
    /**
     * Returns the first checked type in list order, or null when none is checked.
     */
    public CarTypeHolder getActiveCarType() {
        for (CarTypeHolder carType : _list) {
            if (carType.isChecked()) {
                return carType;
            }
        }

        return null;
    }
    /**
     * Adds up the checked ids; e.g. types 2 and 8 give 10. The sum reads as a bit mask only when
     * the ids are distinct powers of two.
     */
    public int getSelectedCarTypesIds() {
        int carTypesIds = 0;

        for (CarTypeHolder carType : _list) {
            if (carType.isChecked()) {
                carTypesIds += carType.getId();
            }
        }

        return carTypesIds;
    }
    public int getSelectedCarTypesCount() {
        int selected = 0;

        for (CarTypeHolder carType : _list) {
            if (carType.isChecked()) {
                ++selected;
            }
        }

        return selected;
    }
    /**
     * Checks the first type with id 1 and does nothing if the list has none, so the selection can
     * stay empty. It leaves other checked types as they are.
     */
    public void selectDefault() {
        for (CarTypeHolder carType : _list) {
            if (carType.getId() == 1) {
                carType.setChecked(true);
                break;
            }
        }
    }

    public static int getCarTypeImageId (int id) {
        switch (id) {
            case 8: return R.drawable.ic_standard_selector;
            default: return R.drawable.ic_car1_selector;
        }
    }
    /**
     * Ids 2, 4 and 8 get their own free or used marker; any other id gets the car1 marker.
     */
    public static int getCarTypeMarkerId (int id, boolean isFree) {
        switch (id) {
            case 2: return isFree ? R.drawable.marker_car2_free : R.drawable.marker_car2_used;
            case 4: return isFree ? R.drawable.marker_car3_free : R.drawable.marker_car3_used;
            case 8: return isFree ? R.drawable.marker_car4_free : R.drawable.marker_car4_used;
            default: return isFree ? R.drawable.marker_car1_free : R.drawable.marker_car1_used;
        }
    }

    private CarTypeHolder getCarType(int id) {
        for (CarTypeHolder carType : _list) {
            if (carType.getId() == id) {
                return carType;
            }
        }

        return null;
    }
    private ArrayList<CarTypeHolder> getCarTypesList (Context context, int cityId) {
        return MainDBAdapter.getInstance(context).getCarTypes(cityId);
    }
}
