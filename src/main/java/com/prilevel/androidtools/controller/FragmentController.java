package com.prilevel.androidtools.controller;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prilevel.androidtools.R;
import com.prilevel.androidtools.constants.EnumConstants;
import com.prilevel.androidtools.fragment.MainFragment;
import com.prilevel.androidtools.interfaces.FRAGMENT;

/**
 * Puts the screens into the activity's main fragment container, each under its type's name, and
 * takes them back off the back stack.
 */
public class FragmentController {

    private static FragmentController _instance;

    private final int _containerId = R.id.fragment_container;

    public static synchronized FragmentController getInstance() {
        if (_instance == null) _instance = new FragmentController();
        return _instance;
    }

    public Fragment getFragment(FragmentActivity activity, FRAGMENT type, boolean newInstance, boolean backToFirst) {
        return getFragment(activity, type, null, newInstance, backToFirst);
    }

    /**
     * Without newInstance the fragment of this type now on screen is reused; otherwise, or when
     * there is none, a new one gets the arguments. backToFirst makes back from it return to the
     * first screen.
     */
    public Fragment getFragment(FragmentActivity activity, FRAGMENT type, Bundle args, boolean newInstance, boolean backToFirst) {
        Fragment fragment = newInstance ? null : activity.getSupportFragmentManager().findFragmentByTag(type.toString());
        if (fragment == null || !fragment.isAdded()) {
            fragment = type.newFragment();
            if (args != null) fragment.setArguments(args);
        }
        if (fragment instanceof MainFragment) ((MainFragment) fragment).setBackToFirst(backToFirst);
        return fragment;
    }

    public void changeFragment(FragmentActivity activity, Fragment fragment, FRAGMENT type, boolean addToBackStack) {
        changeFragment(activity, fragment, type, addToBackStack, true);
    }

    /**
     * Must run on the UI thread. State loss is accepted, so it also works after the state is saved.
     */
    public void changeFragment(FragmentActivity activity, Fragment fragment, FRAGMENT type, boolean addToBackStack, boolean animate) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (animate && fragment instanceof MainFragment && ((MainFragment) fragment).getAnimationType() == EnumConstants.ANIMATION_TYPE.RIGHT_TO_LEFT) {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }
        transaction.replace(_containerId, fragment, type.toString());
        if (addToBackStack) transaction.addToBackStack(type.toString());
        transaction.commitAllowingStateLoss();
    }

    /**
     * Pops one screen, or all of them when all is set or the top screen goes back to the first.
     * A locked top screen, or one that handles back itself, stays. Answers false only when there
     * was nothing to pop.
     */
    public boolean backFragment(FragmentActivity activity, boolean all) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() == 0) return false;
        Fragment top = fragmentManager.findFragmentById(_containerId);
        if (top instanceof MainFragment) {
            MainFragment mainFragment = (MainFragment) top;
            if (mainFragment.isLocked() || (!all && mainFragment.onBackPressed())) return true;
            all = all || mainFragment.isBackToFirst();
        }
        if (all) fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        else fragmentManager.popBackStackImmediate();
        return true;
    }

    /**
     * Dismisses the dialog shown under the tag "dialog"; a null manager does nothing.
     */
    public void dismissDialog(FragmentManager fragmentManager) {
        Fragment dialog = fragmentManager != null ? fragmentManager.findFragmentByTag("dialog") : null;
        if (dialog instanceof DialogFragment) ((DialogFragment) dialog).dismissAllowingStateLoss();
    }
}
