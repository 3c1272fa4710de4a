// Stand-in for Firebase Cloud Messaging: the messaging host delivers a data message by calling
// onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Nothing here delivers messages, unlike Firebase's own dispatch.
 */
abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
