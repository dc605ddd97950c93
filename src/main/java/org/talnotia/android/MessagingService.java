package org.talnotia.android;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.talnotia.android.receiver.UpdateTokenReceiver;

/**
 * Receives new push tokens and reports each one to the server.
 */
public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        new UpdateTokenReceiver(this, token).start();
    }
}
