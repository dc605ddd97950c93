/*
 * Main ordering screen that hosts a side drawer menu and a custom top bar with menu, back,
 * prior-order and call buttons, and starts with the order map as its only fragment. onCreate wires
 * the drawer, its toggle and the buttons. Each onStart re-attaches the menu fragment, closes the
 * drawer and schedules a rate-us prompt ten seconds later, which onStop cancels. The prompt's
 * timing lives in the private "settingsPrefs" preferences under "firstOrder": a positive timestamp
 * enables it once the configured delay has passed, while an absent key, zero or -1 suppress it.
 */
package org.talnotia.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;

import com.prilevel.androidtools.controller.FragmentController;
import com.prilevel.androidtools.helper.ConnectivityHelper;
import com.prilevel.androidtools.holder.DialogParamsHolder;

import org.talnotia.R;
import org.talnotia.android.Functions;
import org.talnotia.android.adapter.MenuAdapter;
import org.talnotia.android.controller.DialogFragmentController;
import org.talnotia.android.holder.CityHolder;
import org.talnotia.constants.EnumConstants;

public class Order extends ControllerActivity<FrameLayout>{

  //Top Bar Menu Buttons
  private ImageButton _btnBack, _btnPriorOrder;

  /**
   * Hides the inherited field of the same name; only this class's back handling reads and writes
   * this one.
   */
  private long _lastPressedTime;

  //Posts the delayed rate-us dialog
  private Handler _timeHandler = new Handler();
  /**
   * Starts true in each new instance, so the GPS check in onCreate runs once per created activity.
   */
  private boolean _firstTime = true;
  private Runnable _doShowRateUsDialog = new Runnable(){

    @Override
    public void run(){
      showRateUsDialog();
    }

  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.order);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(false);
    actionBar.setHomeButtonEnabled(false);
    actionBar.setDisplayUseLogoEnabled(false);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setCustomView(R.layout.menu_top_order);
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

    setProgressBar(findViewById(R.id.progressBar));

    _mainLayout = findViewById(R.id.mainContent);
    _menuFrame = findViewById(R.id.menuFrame);
    // The toggle's callbacks keep the menu button's selected state in step with the drawer, even
    // when it is opened or closed by a swipe. They read _btnMenu only on drawer events, which
    // happen after it is assigned below.
    _menuToggle = new ActionBarDrawerToggle(this, _mainLayout, R.string.menu_open, R.string.menu_close){

      @Override
      public void onDrawerClosed(View view){
        super.onDrawerClosed(view);
        _btnMenu.setSelected(false);
      }

      @Override
      public void onDrawerOpened(View drawerView){
        super.onDrawerOpened(drawerView);
        _btnMenu.setSelected(true);
      }

    };
    _mainLayout.addDrawerListener(_menuToggle);
    // The adapter must exist before invalidateMenu is called, because that method notifies it.
    _menuAdapter = new MenuAdapter(this, _menuList);

    _textTitle = findViewById(R.id.textTitle);
    _imageLogo = findViewById(R.id.imageLogo);

    _btnMenu = findViewById(R.id.btnMenu);
    _btnBack = findViewById(R.id.btnBack);
    _btnPriorOrder = findViewById(R.id.btnPriorOrder);

    // One listener serves all four top-bar buttons and dispatches on the view id.
    BtnOnClickListener onClickListener = new BtnOnClickListener();
    findViewById(R.id.btnCall).setOnClickListener(onClickListener);
    _btnMenu.setOnClickListener(onClickListener);
    _btnBack.setOnClickListener(onClickListener);
    _btnPriorOrder.setOnClickListener(onClickListener);

    if(_firstTime){
      checkGPSStatus();
      _firstTime = false;
    }

    //Clean all fragments
    _fragmentController.backFragment(this, true);
    // The map is added only after the stack is emptied, so it becomes the only fragment.
    _fragmentController.changeFragment(this, _fragmentController.getFragment(this, EnumConstants.FRAGMENT.ORDER_MAP, false, false), EnumConstants.FRAGMENT.ORDER_MAP, false, false);
  }

  @Override
  protected void onStart(){
    super.onStart();

    // The menu is re-attached on every start. commitAllowingStateLoss avoids the exception a plain
    // commit would raise once state has been saved. menuToggle(true) then closes the drawer if it
    // is open and never opens it.
    getSupportFragmentManager().beginTransaction().replace(R.id.menuFrame, _fragmentController.getFragment(this, EnumConstants.FRAGMENT.MENU, false, false), "MenuFragment").commitAllowingStateLoss();
    menuToggle(true);

    // Removing any pending post first keeps repeated starts from queuing two prompts; the prompt
    // appears 10000 ms (10 s) after start unless onStop cancels it.
    _timeHandler.removeCallbacks(_doShowRateUsDialog);
    _timeHandler.postDelayed(_doShowRateUsDialog, 10000);
  }

  @Override
  protected void onStop() {
    super.onStop();

    _timeHandler.removeCallbacks(_doShowRateUsDialog);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState){
    super.onPostCreate(savedInstanceState);

    if(_menuToggle != null){
      // Aligns the toggle's indicator with the drawer's open or closed state once restored state
      // has been applied.
      _menuToggle.syncState();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig){
    super.onConfigurationChanged(newConfig);

    if(_menuToggle != null){
      _menuToggle.onConfigurationChanged(newConfig);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event){
    if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
      if(event.getAction() == KeyEvent.ACTION_DOWN){

        if(_btnMenu.isSelected()){//Check menu first
          menuToggle(true);
        }else if(_fragmentController.backFragment(this, false) == false){
          if(event.getDownTime() - _lastPressedTime < getResources().getInteger(R.integer.exit_period)){
            finish();
          }else{
            Toast.makeText(this, getString(R.string.msg_exit), Toast.LENGTH_SHORT).show();
            _lastPressedTime = event.getEventTime();
          }
        }

        return true;
      }
    }

    return false;
  }

  private void showRateUsDialog(){
    SharedPreferences settingsPrefs = getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
    long rateUsDelay = settingsPrefs.getLong("firstOrder", 0);

    // Example: an absent key gives 0 and a stored -1 marks an answered prompt, and both return
    // here. With a stored time T and a configured delay D, the dialog shows only once the current
    // time reaches T + D.
    if(rateUsDelay <= 0 || (rateUsDelay + getResources().getInteger(R.integer.show_rate_us_dialog_dealy)) > System.currentTimeMillis()){
      return;
    }

    // The stamp is reset to now before the dialog shows. A neutral answer leaves it alone, so the
    // prompt returns only after another full delay.
    changeRateUsDelay(System.currentTimeMillis());

    DialogFragmentController.make(new DialogParamsHolder()
        .setMode(EnumConstants.DIALOG_MODE.RATE_US_DIALOG)
        .setTitle(getString(R.string.title_rate_us))
        .setMessage(getString(R.string.msg_rate_us))
        .setStatus(true)
        .setOnClickListener(new RateUsDialogBtnClick())
        , getSupportFragmentManager()
    ).show();
  }

  private void changeRateUsDelay(long time){
    SharedPreferences.Editor editor = getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE).edit();
    editor.putLong("firstOrder", time);
    // commit writes synchronously, and its success result is ignored.
    editor.commit();
  }

  //Show and Hide Top Bar Menu Buttons
  public void showBtnBack(){
    _btnBack.setVisibility(View.VISIBLE);
  }

  public void showBtnPriorOrder(){
    _btnPriorOrder.setVisibility(View.VISIBLE);
  }

  public void hideBtnPriorOrder(){
    _btnPriorOrder.setVisibility(View.GONE);
  }

  public void hideBtnAll(){
    _btnPriorOrder.setVisibility(View.GONE);
    _btnMenu.setVisibility(View.GONE);
    _btnBack.setVisibility(View.GONE);
  }

  /**
   * Only the menu button is restored; back and prior-order stay hidden until their own show
   * methods are called.
   */
  public void showBtnAll(){
    _btnMenu.setVisibility(View.VISIBLE);
  }

  private void checkGPSStatus(){
    // The dialog appears only when location services are off, and its listener can open the
    // location settings.
    if(!ConnectivityHelper.isLocationEnabled(this)){
      DialogFragmentController.make(new DialogParamsHolder()
          .setMode(EnumConstants.DIALOG_MODE.CUSTOM_ALERT)
          .setTitle(getString(R.string.title_gps))
          .setMessage(getString(R.string.msg_gps))
          .setStatus(false)
          .setOnClickListener(_gpsDialogBtnClick)
          , getSupportFragmentManager()
      ).show();
    }
  }
  /*
   * Top Bar Buttons Click Listener
   */
  private class BtnOnClickListener implements View.OnClickListener{

    @Override

    public void onClick(View view){
      int id = view.getId();

      if(id == R.id.btnMenu){
        menuToggle(false);
      }else if(id == R.id.btnBack){
        _fragmentController.backFragment(Order.this, false);
      }else if(id == R.id.btnCall){
        //Default city
        CityHolder city = Functions.getInstance().getCity(Order.this, Functions.getInstance().getDefaultCityId(Order.this), true);

        // A null default city is reported as inactive instead of offering a call.
        if(city != null){
          // Devices without telephony get an error toast rather than a dial prompt.
          if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){

            DialogFragmentController.make(new DialogParamsHolder()
                .setMode(EnumConstants.DIALOG_MODE.SIMPLE_CONFIRM)
                .setTitle(getString(R.string.confirm))
                .setMessage(getString(R.string.msg_want_to_call))
                .setPositiveResId(R.string.call)
                .setNegativeResId(R.string.close)
                .setOnClickListener(new ConfirmCallBtnClick(city))
                , getSupportFragmentManager()
            ).show();
          }else{
            Toast.makeText(Order.this, R.string.error_no_telephony, Toast.LENGTH_LONG).show();
          }
        }else{
          Toast.makeText(Order.this, R.string.msg_city_inactive, Toast.LENGTH_LONG).show();
        }
      }else if(id == R.id.btnPriorOrder){
        _fragmentController.changeFragment(Order.this, _fragmentController.getFragment(Order.this, EnumConstants.FRAGMENT.ORDER_PRIOR, false, false), EnumConstants.FRAGMENT.ORDER_PRIOR, true);
      }
    }

  };

  /*
   * Popup Listeners
   */

  //Confirm dial city phone number dialog
  private class ConfirmCallBtnClick implements DialogInterface.OnClickListener{

    /**
     * The city is captured when the call button is pressed; its phone number is read only if the
     * user confirms.
     */
    private CityHolder _city;

    ConfirmCallBtnClick(CityHolder city){
      _city = city;
    }

    @Override
    public void onClick(DialogInterface dialog, int which){
      switch(which){
        case DialogInterface.BUTTON_POSITIVE:
        dialog.dismiss();
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call
        // itself.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + _city.getPhone()));
        startActivity(intent);
        break;
        default:
        dialog.dismiss();
      }
    }

  };

  private class RateUsDialogBtnClick implements DialogInterface.OnClickListener{

    @Override
    public void onClick(DialogInterface dialog, int which){
      // Positive and any answer other than neutral store -1, which stops future prompts. Neutral
      // only dismisses, keeping the timestamp set when the dialog was shown.
      switch(which){
        case DialogInterface.BUTTON_POSITIVE:
        dialog.dismiss();
        changeRateUsDelay(-1);

        String appPackage = getPackageName();
        try{
          // The market: link opens the store app; when no activity handles it, the Play Store web
          // page is opened instead.
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
        }catch(ActivityNotFoundException anfe){
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackage)));
        }
        break;
        case DialogInterface.BUTTON_NEUTRAL:
        dialog.dismiss();
        break;
        default:
        dialog.dismiss();
        changeRateUsDelay(-1);
      }
    }

  };

  //GPS Listeners
  private DialogInterface.OnClickListener _gpsDialogBtnClick = new DialogInterface.OnClickListener(){

    @Override
    public void onClick(DialogInterface dialog, int which){
      switch(which){
        // Only the positive button leads to the location settings screen; any other choice just
        // closes the dialog.
        case DialogInterface.BUTTON_POSITIVE:
        dialog.dismiss();
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        break;
        default:
        dialog.dismiss();
      }
    }

  };

}
