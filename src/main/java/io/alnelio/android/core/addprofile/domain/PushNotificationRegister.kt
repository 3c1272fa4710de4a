/*
 * Declares a suspendable use case that registers a device push token for a profile unlocked by its
 * PIN, reporting success, a wrong PIN or an error message.
 */
package io.alnelio.android.core.addprofile.domain

interface PushNotificationRegister {
    data class PushNotificationRegisterRequest(val profileId: Long, val profilePin: String, val deviceToken: String)
    sealed class PushNotificationRegisterResult {
        object Success : PushNotificationRegisterResult()
        object PinIsIncorrect : PushNotificationRegisterResult()
        data class Error(val message: String) : PushNotificationRegisterResult()
    }

    suspend operator fun invoke(pushNotificationRegisterRequest: PushNotificationRegisterRequest): PushNotificationRegisterResult
}
