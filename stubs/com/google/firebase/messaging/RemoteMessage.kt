// Stand-in for Firebase Cloud Messaging: a data message.
package com.google.firebase.messaging

/**
 * Built from a Map, unlike Firebase's Bundle constructor.
 */
class RemoteMessage(val data: Map<String, String>)
