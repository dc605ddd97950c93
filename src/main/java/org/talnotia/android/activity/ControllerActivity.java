/*
 * Abstract base activity built on the library's controller activity. It adds a custom top bar
 * (menu button, logo, title), the drawer menu contents and a per-activity prior order. Subclasses
 * must assign _btnMenu, _imageLogo, _textTitle and the inherited drawer fields before setTitle,
 * invalidateMenu or menuToggle run. The start and stop overrides keep the inherited _isActive flag
 * true only between onStart and onStop.
 */
package org.talnotia.android.activity;

import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilevel.androidtools.holder.MenuItemHolder;

import org.talnotia.R;
import org.talnotia.android.StaticVariables;
import org.talnotia.android.holder.ClientHolder;
import org.talnotia.android.holder.OrderHolder;

public abstract class ControllerActivity <Menu extends FrameLayout>
    extends com.prilevel.androidtools.activity.ControllerActivity<Menu>{
  
  public static final int APP_PERMISSIONS = 1;
  
  ImageButton _btnMenu;
  ImageView _imageLogo;
  TextView _textTitle;
  
  /**
   * Back-press timestamp for a subclass's double-press exit logic; a subclass that declares its
   * own field of this name hides this one.
   */
  long _lastPressedTime;
  private OrderHolder _orderPrior;
  
  @Override
  public void applyOverrideConfiguration(Configuration overrideConfiguration) {
    // The returned resources are discarded; only the call itself, made before the override
    // configuration is applied, is wanted.
    getResources();

    super.applyOverrideConfiguration(overrideConfiguration);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    _isActive = true;
  }
  
  @Override
  protected void onStop() {
    _isActive = false;
    super.onStop();
  }
  
  @Override
  public void setTitle(CharSequence title) {
    _textTitle.setText(title);
    // The logo stands in for an empty title: setTitle("") shows it, while any non-empty text such
    // as "Orders" hides it.
    if(_textTitle.length() > 0){
      _imageLogo.setVisibility(View.GONE);
    }else{
      _imageLogo.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void setTitle(int titleId) {
    setTitle(getString(titleId));
  }
  
  public void invalidateMenu(){
    // Clearing first means repeated calls rebuild the same eight entries in this fixed order
    // instead of appending duplicates.
    getMenuList().clear();
    getMenuList().add(new MenuItemHolder(this, R.id.menuItemPriorOrder, R.string.menu_prior_order, R.drawable.ic_menu_prior_order));
    getMenuList().add(new MenuItemHolder(this, R.id.menuItemOrderHistory, R.string.menu_order_history, R.drawable.ic_menu_list));
    getMenuList().add(new MenuItemHolder(this, R.id.menuItemTaxiOnMap, R.string.menu_taxi_on_map, R.drawable.ic_menu_map));
    getMenuList().add(new MenuItemHolder(this, R.id.menuItemUserinfo, R.string.menu_userinfo, R.drawable.ic_menu_userinfo));
    getMenuList().add(new MenuItemHolder(this, R.id.menuItemCoupon, R.string.menu_coupon, R.drawable.ic_menu_coupons));
    getMenuList().add(new MenuItemHolder(this, R.id.menuItemPaymentCard, R.string.menu_payment_card, R.drawable.ic_menu_payment_card));
    getMenuList().add(new MenuItemHolder(this, R.id.menuItemAbout, R.string.menu_about, R.drawable.ic_menu_email));
    getMenuList().add(new MenuItemHolder(this, R.id.menuItemLogout, R.string.menu_logout, R.drawable.ic_menu_logout));
    // The adapter must already exist, and without this notification the drawer keeps showing the
    // old list.
    _menuAdapter.notifyDataSetChanged();
  }
  
  @Override
  public boolean menuToggle(boolean isOnPause){
    if(_mainLayout.isDrawerOpen(_menuFrame)){
      _mainLayout.closeDrawer(_menuFrame);
      _btnMenu.setSelected(false);
      return true;
    }
    
    if(isOnPause == false){
      _btnMenu.setSelected(true);
      _mainLayout.openDrawer(_menuFrame);
    }
    
    return false;
  }

  public ClientHolder getClient(){
    return StaticVariables.getClient();
  }

  public OrderHolder getOrderPrior(){
    return _orderPrior;
  }

  public void setOrderPrior(OrderHolder order){
    this._orderPrior = order;
  }

}
