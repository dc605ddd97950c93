/*
 * Login screen: it sets up the custom top bar and progress bar, empties the fragment stack and
 * shows the first login step. The back key pops login fragments first; once none remain, a second
 * press within the exit period is needed to close the activity.
 */
package org.talnotia.android.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import org.talnotia.R;
import org.talnotia.constants.EnumConstants;

public class Login extends ControllerActivity{

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.login);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(false);
    actionBar.setHomeButtonEnabled(false);
    actionBar.setDisplayUseLogoEnabled(false);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setCustomView(R.layout.menu_top_default);
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

    setProgressBar(findViewById(R.id.progressBar));

    //Clean all fragments
    _fragmentController.backFragment(this, true);
    // This step is added only after the stack is emptied, so the screen starts from it alone.
    _fragmentController.changeFragment(this, _fragmentController.getFragment(this, EnumConstants.FRAGMENT.LOGIN1, true, false), EnumConstants.FRAGMENT.LOGIN1, false, false);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
      if(event.getAction() == KeyEvent.ACTION_DOWN){
        if(_fragmentController.backFragment(this, false) == false){
          // Example: with an exit period of 2000 ms, a first press stores its time. A second press
          // 1500 ms later finishes the activity, while one 2500 ms later shows the toast again and
          // restarts the window.
          if (event.getDownTime() - _lastPressedTime < getResources().getInteger(R.integer.exit_period)){
            finish();
          }else {
            Toast.makeText(this, getString(R.string.msg_exit), Toast.LENGTH_SHORT).show();
            _lastPressedTime = event.getEventTime();
          }
        }

        // Every back key-down is consumed here; back key-up and all other keys return false
        // without calling the superclass handler.
        return true;
      }
    }

    return false;
  }

}
