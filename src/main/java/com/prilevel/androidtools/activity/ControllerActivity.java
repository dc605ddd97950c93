package com.prilevel.androidtools.activity;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.prilevel.androidtools.adapter.MainMenuAdapter;
import com.prilevel.androidtools.controller.FragmentController;
import com.prilevel.androidtools.holder.MenuItemHolder;
import com.prilevel.androidtools.tools.Functions;

import java.util.ArrayList;

/**
 * Base activity: a drawer menu (layout, frame, toggle, adapter and list, all set by subclasses
 * that have one), the fragment controller and a progress indicator.
 */
public abstract class ControllerActivity<M extends View> extends AppCompatActivity {

    protected boolean _isActive;
    protected DrawerLayout _mainLayout;
    protected M _menuFrame;
    protected ActionBarDrawerToggle _menuToggle;
    protected MainMenuAdapter _menuAdapter;
    /**
     * Created once and never replaced, so an adapter built on it sees every change.
     */
    protected final ArrayList<MenuItemHolder> _menuList = new ArrayList<>();
    protected FragmentController _fragmentController = FragmentController.getInstance();

    private ProgressBar _progressBar;

    /**
     * Opens or closes the drawer menu and answers whether it closed it.
     */
    public abstract boolean menuToggle(boolean isOnPause);

    @Override
    protected void attachBaseContext(Context base) {
        // The stored language applies to every screen from its creation.
        super.attachBaseContext(Functions.getInstance().changeLanguage(base));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fragments asked through this activity, so the answer is passed on to them.
        Functions.getInstance().onRequestPermissionsResultToFragments(getSupportFragmentManager(), requestCode, permissions, grantResults);
    }

    public ArrayList<MenuItemHolder> getMenuList() {
        return _menuList;
    }

    public MainMenuAdapter getMenuAdapter() {
        return _menuAdapter;
    }

    public void setProgressBar(ProgressBar progressBar) {
        _progressBar = progressBar;
    }

    /**
     * May be called from any thread; without a progress bar it does nothing.
     */
    public void startProgress() {
        setProgressVisibility(View.VISIBLE);
    }

    public void stopProgress() {
        setProgressVisibility(View.GONE);
    }

    private void setProgressVisibility(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_progressBar != null) _progressBar.setVisibility(visibility);
            }
        });
    }
}
