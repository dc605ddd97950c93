package com.prilevel.androidtools.interfaces;

import androidx.fragment.app.Fragment;

/**
 * A screen type, implemented by the app's own enum of screens. The library cannot know the app's
 * fragment classes, so each type creates its fragment: FragmentController.getFragment calls
 * newFragment() when it needs a new instance, and uses toString() (the enum name) as the tag.
 */
public interface FRAGMENT {
    Fragment newFragment();
}
