/*
 * Callback through which a single AddressFromMapHolder result is handed to its implementer.
 */
package org.talnotia.android.interfaces;

import org.talnotia.android.holder.AddressFromMapHolder;

public interface OnAddressSearched {
	void showResult(AddressFromMapHolder addressHolder);
}
