/*
 * Immutable pair of a duration and a list of string maps; size() returns the list length and
 * throws NullPointerException if the list given was null.
 */
package org.talnotia.android.holder;

import java.util.List;
import java.util.Map;

public class DirectionHolder {
	private int _duration;
	private List<Map<String, String>> _directions;

	public DirectionHolder (int duration, List<Map<String, String>> directions) {
		_duration = duration;
		_directions = directions;
	}

	public int getDuration() {
		return _duration;
	}

	public List<Map<String, String>> getDirections() {
		return _directions;
	}

	public int size() {
		return _directions.size();
	}
}
