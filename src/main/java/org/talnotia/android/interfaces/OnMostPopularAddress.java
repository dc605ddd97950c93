/*
 * Callback delivering a list of AddressFromMapHolder entries along with the isAddressFrom flag.
 */
package org.talnotia.android.interfaces;

import java.util.ArrayList;

import org.talnotia.android.holder.AddressFromMapHolder;

public interface OnMostPopularAddress {
	void showResult(ArrayList<AddressFromMapHolder> addressesList, boolean isAddressFrom);
}
