/*
 * Base fragment for screens hosted by a ControllerActivity. It caches the host in onCreate, logs a
 * content-view event, and exposes chainable setters for navigation flags. _isActive is true
 * between onStart and onStop, and the progress helpers do nothing outside that window. Activity
 * results, permission results and service connection are forwarded to child fragments through
 * Functions. Further helpers reach the host's title, its service-bound TCP client and the fragment
 * tagged "dialog".
 */
package com.prilevel.androidtools.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.prilevel.androidtools.Answers;
import com.prilevel.androidtools.activity.ControllerActivity;
import com.prilevel.androidtools.constants.EnumConstants;
import com.prilevel.androidtools.controller.FragmentController;
import com.prilevel.androidtools.dialog.MainDialog;
import com.prilevel.androidtools.interfaces.ANIMATION_TYPE;
import com.prilevel.androidtools.interfaces.FRAGMENT;
import com.prilevel.androidtools.interfaces.ServiceActivity;
import com.prilevel.androidtools.network.TCPClient;
import com.prilevel.androidtools.tools.Functions;

public abstract class MainFragment extends Fragment {

    /**
     * Root view used by subclasses; it is cleared in onDestroyView so the fragment does not keep a
     * destroyed view after its view is gone.
     */
    protected View _main = null;
    protected FragmentController _fragmentController;

    private ControllerActivity<?> _controllerActivity;
    private ANIMATION_TYPE _animationType;
    private boolean _isSaveInstance;
    private boolean _backToFirst;
    private boolean _isLocked;
    protected boolean _isActive;

    public abstract FRAGMENT get();

    public ControllerActivity<?> getControllerActivity() {
        return _controllerActivity;
    }

    public ANIMATION_TYPE getAnimationType() {
        return _animationType;
    }

    public MainFragment setAnimationType(ANIMATION_TYPE type) {
        _animationType = type;
        return this;
    }

    public boolean isSaveInstance() {
        return _isSaveInstance;
    }

    public MainFragment setSaveInstance(boolean saveInstance) {
        _isSaveInstance = saveInstance;
        return this;
    }

    public boolean isBackToFirst() {
        return _backToFirst;
    }

    public MainFragment setBackToFirst(boolean backToFirst) {
        _backToFirst = backToFirst;
        return this;
    }

    public boolean isLocked() {
        return _isLocked;
    }

    public MainFragment setLocked(boolean locked) {
        _isLocked = locked;
        return this;
    }

    public boolean isActive() {
        return _isActive;
    }

    /**
     * The defaults are right-to-left animation, instance saving on, not back-to-first, unlocked
     * and inactive. Callers change them through the setters, which return this for chaining.
     */
    public MainFragment() {
        _main = null;
        _fragmentController = FragmentController.getInstance();
        _animationType = EnumConstants.ANIMATION_TYPE.RIGHT_TO_LEFT;
        _isSaveInstance = true;
        _backToFirst = false;
        _isLocked = false;
        _isActive = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the host isn't a ControllerActivity. setTitle,
        // getDialog and the progress calls use _controllerActivity, so they depend on this having
        // run first.
        _controllerActivity = (ControllerActivity<?>) getActivity();
        logContentEvent();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _main = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        _isActive = true;
    }

    @Override
    public void onStop() {
        // The fragment is marked inactive and then the host's stopProgress is called directly. The
        // guarded stopProgress helper would skip the call once _isActive is false, so calling the
        // host here makes sure its progress indicator always stops when the fragment stops.
        _isActive = false;
        super.onStop();
        _controllerActivity.stopProgress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the call to the child fragment manager lets child fragments receive the same
        // result.
        Functions.getInstance().onActivityResultToFragments(getChildFragmentManager(), requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results follow the same route, so child fragments see the grant outcome too.
        Functions.getInstance().onRequestPermissionsResultToFragments(getChildFragmentManager(), requestCode, permissions, grantResults);
    }

    public void onServiceConnected() {
        Functions.getInstance().onServiceConnectedToFragments(getChildFragmentManager());
    }

    public boolean onBackPressed() {
        return false;
    }

    @Override
    public Context getContext() {
        // Returns the cached host once onCreate has run, and the framework's context before that.
        return _controllerActivity != null ? _controllerActivity : super.getContext();
    }

    /**
     * Subclasses may override this to change the logged fields, or return null to skip logging,
     * because logContentEvent checks for null.
     */
    public Bundle getContentEvent() {
        Bundle content = new Bundle();
        content.putString("type", "Fragment");
        content.putString("name", this.getClass().getSimpleName());
        return content;
    }

    protected TCPClient getTcpClient() {
        // Returns null when the host does not implement ServiceActivity.
        return getServiceActivity() != null ? getServiceActivity().getTcpClient() : null;
    }

    public void setTitle(CharSequence str) {
        _controllerActivity.setTitle(str);
    }

    public void setTitle(int resource) {
        _controllerActivity.setTitle(resource);
    }

    public ServiceActivity getServiceActivity() {
        return _controllerActivity instanceof ServiceActivity ? (ServiceActivity) _controllerActivity : null;
    }

    public MainDialog getDialog() {
        // Looks up the fragment tagged "dialog" in the host's fragment manager. A fragment with
        // that tag that isn't a MainDialog makes the cast throw.
        Fragment dialog = _controllerActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog != null ? (MainDialog) dialog : null;
    }

    protected void startProgress() {
        // The call is skipped unless the fragment is between onStart and onStop, so a stopped
        // fragment cannot start the host's progress indicator.
        if (_isActive) _controllerActivity.startProgress();
    }

    protected void stopProgress() {
        if (_isActive) _controllerActivity.stopProgress();
    }

    private void logContentEvent() {
        Bundle contentEventBundle = getContentEvent();
        // requireContext goes through the overridden getContext, which already returns the host
        // here because onCreate sets _controllerActivity before calling this.
        if (contentEventBundle != null) Answers.logContentView(requireContext(), contentEventBundle);
    }

}
