/*
 * Stand-in for Capacitor's push-notifications MessagingService (Capacitor's Android runtime is not
 * on Maven Central). The real one forwards messages and tokens to the web panel, which is not here,
 * so this one leaves both to Firebase's own service.
 */
package com.capacitorjs.plugins.pushnotifications;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MessagingService extends FirebaseMessagingService {}
