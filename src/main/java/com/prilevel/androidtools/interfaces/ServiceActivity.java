package com.prilevel.androidtools.interfaces;

import com.prilevel.androidtools.network.TCPClient;

/**
 * An activity that keeps a socket client for its fragments.
 */
public interface ServiceActivity {
    TCPClient<?, ?, ?> getTcpClient();
}
