/*
 * Map address extended with two integer ids, _id and _serverId, each -1 until set; construction
 * only passes the Context to the parent.
 */
package org.talnotia.android.holder;

import android.content.Context;

@SuppressWarnings("Unused")
public class FavoriteAddressHolder extends AddressFromMapHolder {
	private int _id = -1;
	private int _serverId = -1;

	public FavoriteAddressHolder(Context context) {
		super(context);
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		_id = id;
	}

	public int getServerId() {
		return _serverId;
	}

	public void setServerId(int serverId) {
		_serverId = serverId;
	}
}
