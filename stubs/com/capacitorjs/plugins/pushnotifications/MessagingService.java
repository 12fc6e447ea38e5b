/*
 * Stand-in for Capacitor's push-notifications MessagingService (Capacitor's Android runtime is not
 * on Maven Central). The real one forwards messages and tokens to the web panel, which is not here.
 */
package com.capacitorjs.plugins.pushnotifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}
