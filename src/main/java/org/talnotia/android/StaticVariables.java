/*
 * Process-wide holders for the signed-in client, menu items, car types and verification status,
 * kept in plain static fields with no synchronization or defaults. Each value is null until its
 * setter runs. Functions and TCPClient call getClient() and getCarTypes() directly, so these must
 * be set before those helpers are used.
 */
package org.talnotia.android;

import com.prilevel.androidtools.constants.EnumConstants;
import com.prilevel.androidtools.holder.MenuItemHolder;

import java.util.List;

import org.talnotia.android.holder.CarTypesHolder;
import org.talnotia.android.holder.ClientHolder;

public final class StaticVariables{

    private static ClientHolder _client;
    private static List<MenuItemHolder> _menuItems;
    private static CarTypesHolder _carTypes;
    private static EnumConstants.VERIFY_STATUS _verifyStatus;

    public static ClientHolder getClient() {
        return _client;
    }

    public static void setClient(ClientHolder client) {
        _client = client;
    }

    public static List<MenuItemHolder> getMenuItems() {
        return _menuItems;
    }

    public static void setMenuItems(List<MenuItemHolder> menuItems) {
        _menuItems = menuItems;
    }

    public static CarTypesHolder getCarTypes() {
        return _carTypes;
    }

    public static void setCarTypes(CarTypesHolder carTypes) {
        _carTypes = carTypes;
    }

    public static EnumConstants.VERIFY_STATUS getVerifyStatus() {
        return _verifyStatus;
    }

    public static void setVerifyStatus(EnumConstants.VERIFY_STATUS verifyStatus) {
        _verifyStatus = verifyStatus;
    }
}
