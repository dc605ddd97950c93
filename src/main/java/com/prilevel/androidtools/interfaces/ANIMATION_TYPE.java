package com.prilevel.androidtools.interfaces;

/**
 * Marker for a fragment's transition type, implemented by EnumConstants.ANIMATION_TYPE.
 */
public interface ANIMATION_TYPE {
}
