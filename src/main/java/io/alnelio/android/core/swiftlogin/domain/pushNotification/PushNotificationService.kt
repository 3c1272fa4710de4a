/*
 * Declares a class with no properties, constructor parameters or methods.
 */
package io.alnelio.android.core.swiftlogin.domain.pushNotification

class PushNotificationService
