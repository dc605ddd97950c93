/*
 * Base for the app's fragments that hold a socket connection. Each instance keeps its own socket
 * interface object and an optional TCPClient and forwards titles to the controller activity. On
 * stop it hides the keyboard, detaches the socket callbacks and closes the connection.
 */
package org.talnotia.android.fragment;

import com.prilevel.androidtools.helper.KeyboardHelper;

import org.talnotia.android.StaticVariables;
import org.talnotia.android.TCPClient;
import org.talnotia.android.activity.ControllerActivity;
import org.talnotia.android.holder.ClientHolder;
import org.talnotia.protocol.InitializeProtocol;

abstract
public class MainFragment extends com.prilevel.androidtools.fragment.MainFragment {
    /**
     * There is one per fragment; subclasses register actions and answer listeners on it and pass
     * it to each TCPClient they create.
     */
    protected TCPClient.SocketClientInterfaces _socketServerInterfaces = new TCPClient.SocketClientInterfaces();

    protected TCPClient _server;

    @Override
    public void onStop() {
        super.onStop();

        KeyboardHelper.hideKeyboard(getActivity());

        // Only the initialize listeners are cleared here; answer listeners under other keys stay
        // registered.
        _socketServerInterfaces.setSocketClientActions(null);
        _socketServerInterfaces.clearOnAnswered(InitializeProtocol.class.getSimpleName());

        closeSocket();
    }

    @Override
    public void setTitle(CharSequence title) {
        getControllerActivity().setTitle(title);
    }

    @Override
    public void setTitle(int resId) {
        getControllerActivity().setTitle(resId);
    }

    @Override
    public ControllerActivity<?> getControllerActivity() {
        return (ControllerActivity<?>) super.getControllerActivity();
    }

    public ClientHolder getClient() {
        return StaticVariables.getClient();
    }

    void closeSocket() {
        if (_server != null) {
            _server.stopListener();
        }
        // Set to null even when it was already null, so callbacks that check _server skip sending
        // once the fragment has stopped.
        _server = null;
    }
}
