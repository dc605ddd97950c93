/*
 * Callback delivering an integer distance and a DirectionHolder in one call.
 */
package org.talnotia.android.interfaces;

import org.talnotia.android.holder.DirectionHolder;

public interface OnGetDistance {
	void showResult(int distance, DirectionHolder directionHolder);
}
