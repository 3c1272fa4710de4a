/*
 * Receives Firebase data messages and posts a notification only when the device's public IP,
 * fetched from a lookup endpoint, matches the message's request-public-ip value, and, when the
 * message carries authvr5_pin, only after that PIN decrypts a registered profile's stored seed.
 * onMessageReceived starts a worker thread that starts loadRegisteredProfiles and runs the HTTPS
 * lookup, joins it, then either compares the IPs directly or launches a coroutine that awaits
 * profilesLoaded and calls checks. The profile callback stores its list in fetchedProfile and
 * completes profilesLoaded, and this shared state orders the two paths. showNotification builds
 * the tap intent from the full message data.
 */
package io.alnelio.vr5

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import io.alnelio.android.core.PIDProfile
import io.alnelio.android.core.AlneLio
import io.alnelio.android.core.common.domain.ProfileDataEncryption
import io.alnelio.android.core.common.domain.adapter.AndroidSecureIdProvider
import io.alnelio.android.core.common.domain.adapter.DefaultProfileEncryptionKeyProvider
import io.alnelio.android.core.common.domain.adapter.ProfileDataEncryptionService
import io.alnelio.android.core.common.domain.adapter.ProfileDatabaseAdapter
import io.alnelio.android.core.storage.db.AlneLioDatabase

import java.net.URL

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class PushNoti : FirebaseMessagingService() {
    private lateinit var thread: Thread

    private val serviceScope = CoroutineScope(Dispatchers.IO)
    private val _profiles = MutableLiveData<List<Profile>>()
    val profiles: LiveData<List<Profile>> = _profiles
    private val alneLio = AlneLio(this)
    /**
     * Set only from a non-empty profile result, so it stays null until one arrives and an empty
     * result leaves the previous list in place.
     */
    private var fetchedProfile: List<Profile>? = null
    // Completed by loadRegisteredProfiles' callback, which arrives on the main thread
    private var profilesLoaded = CompletableDeferred<Unit>()
    private lateinit var alneLioDatabase: AlneLioDatabase

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Assigned on every message before checks can run, because checks reads this lateinit
        // field.
        alneLioDatabase = AlneLioDatabase.getInstance(this)
        val notiTitle = remoteMessage.data["title"]
        val notiBody = remoteMessage.data["body"]
        val requestPublicIp = remoteMessage.data["request-public-ip"]
        val pin = remoteMessage.data["authvr5_pin"]
        // Stays null when the response is not 200 or the request throws, and then a message
        // without request-public-ip still matches, because null == null is true in Kotlin.
        var publicIp: String? = null
        // A fresh deferred for each message, so the await below waits for this message's profile
        // load rather than passing at once on one completed earlier.
        profilesLoaded = CompletableDeferred()
        thread = Thread {
            var urlConnection: HttpsURLConnection? = null

            try {
                val url = URL("https://ip-lookup.example/ping/get-ip")
                urlConnection = (url.openConnection() as HttpsURLConnection).apply {
                    requestMethod = "GET"
                    // Connect and read each time out after 5000 ms, so the join below can block
                    // for about ten seconds on a stalled server.
                    connectTimeout = 5000
                    readTimeout = 5000
                }

                // Started before the response is read, so the profile fetch runs while the lookup
                // is in flight; its result arrives through the callback, not on this thread.
                loadRegisteredProfiles()
                if (urlConnection.responseCode == HttpsURLConnection.HTTP_OK) {
                    val inputStream = urlConnection.inputStream
                    val resultData = inputStream.bufferedReader().use { it.readText() }
                    publicIp = parsePublicIp(resultData)
                }
            } catch (e: Exception) {
                // A failed lookup leaves publicIp unset
            } finally {
                urlConnection?.disconnect()
            }

        }
        thread.start()
        // Waiting here ensures publicIp is assigned before it is compared. The profiles arrive
        // later, on the main thread, so the PIN check waits for them separately.
        thread.join()
        if (pin != null) {
            val scope = CoroutineScope(Dispatchers.IO)
            // The PIN path runs in its own scope, so onMessageReceived returns without waiting for
            // the decryption checks.
            scope.launch {
                val callback = object : ProfileCallback {
                    override fun onResult(isPinCorrect: Boolean) {
                        // Gated only by the IP match and reached once for each profile the PIN
                        // decrypts; because showNotification uses a fixed id, repeated calls
                        // replace a single notification.
                        if (publicIp == requestPublicIp) {
                            showNotification(notiTitle, notiBody, remoteMessage.data)
                        }
                    }

                    // Errors and wrong PINs post nothing.
                    override fun onError(message: String) {

                    }

                    override fun onPinIncorrect(exception: ProfileDataEncryption.DecryptionException) {

                    }
                }
                // Suspends until either profile callback completes the deferred, so checks sees
                // whatever list the load produced.
                profilesLoaded.await()
                checks(pin, fetchedProfile, callback)
            }
        } else {
            if (publicIp == requestPublicIp) {
                showNotification(notiTitle, notiBody, remoteMessage.data)

            }
        }
    }

    /**
     * Expects a JSON object with a public-ip string; malformed text or a missing key returns an
     * empty string instead of throwing.
     */
    private fun parsePublicIp(responseData: String): String {
        return try {
            val jsonObject = JSONObject(responseData)
            jsonObject.getString("public-ip")
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * The key comes from the PIN and each profile's stored salt. Each profile the PIN decrypts
     * reports onResult and each it does not reports onPinIncorrect, so the PIN of any registered
     * profile passes. A null list throws inside the try and reaches onError.
     */
    suspend fun checks(
        profilePin: String,
        profiles: List<Profile>?,
        callback: ProfileCallback
    ) {
        // Adapters are built fresh on each call from the database opened in onMessageReceived and
        // the device's secure id provider.
        val dao = alneLioDatabase.profileDao()
        val profileDatabase = ProfileDatabaseAdapter(dao)

        val deviceIdProvider = AndroidSecureIdProvider(this)
        val keyProvider = DefaultProfileEncryptionKeyProvider(deviceIdProvider)
        val encryptionService = ProfileDataEncryptionService()

        try {
            profiles!!.forEach {
                // Any failure other than a DecryptionException, such as a missing seed and salt,
                // jumps to the outer catch and skips the remaining profiles.
                val seedAndSalt = profileDatabase.getProfileUserIdSeedAndSalt(it.id)
                val encryptionKey = keyProvider.get(profilePin, seedAndSalt.salt)
                try {
                    encryptionService.decrypt(
                        encryptionKey,
                        seedAndSalt.seed
                    )
                    callback.onResult(true)
                } catch (e: ProfileDataEncryption.DecryptionException) {
                    callback.onPinIncorrect(e)
                }
            }
        } catch (e: Exception) {
            callback.onError(e.message.toString())
        }
    }

    fun showNotification(
        title: String?,
        body: String?,
        data: Map<String, String>
    ) {
        val intent = Intent(this, MainActivity::class.java)
        val bundle = Bundle()
        bundle.putString("NotificationTapped", "True")
        // Data entries are put after the flag, so a data key named NotificationTapped overwrites
        // its True value.
        for (entry in data.entries) {
            bundle.putString(entry.key, entry.value)
        }
        intent.putExtras(bundle)

        // With request code 0 and FLAG_UPDATE_CURRENT, a matching pending intent already held by
        // the system takes this message's extras; FLAG_IMMUTABLE stops other apps from changing
        // the intent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val largeIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_home_toolbar)

        val notificationBuilder = NotificationCompat.Builder(this, "default_channel_id")
            .setSmallIcon(R.drawable.ic_home_toolbar)
            .setLargeIcon(largeIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26; creating a channel whose id already exists
        // keeps the existing one, so repeating this for each message leaves a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "default_channel_id",
                "Default Channel",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }

        // The fixed id 1 makes each new notification replace the previous one.
        notificationManager.notify(1, notificationBuilder.build())
    }

    fun loadRegisteredProfiles() {
        alneLio.getRegisteredProfiles(object : AlneLio.PIDResultCallback<List<PIDProfile>> {
            override fun onSuccess(result: List<PIDProfile>) {
                // An empty list leaves _profiles and fetchedProfile as they were; the deferred is
                // completed in both branches so the awaiting coroutine resumes.
                if (result.isNotEmpty()) {
                    _profiles.value = result.map {
                        it.toViewModel()
                    }
                    // Reads back the list just assigned, since setting LiveData's value takes
                    // effect at once.
                    fetchedProfile = profiles.value
                }
                profilesLoaded.complete(Unit)
            }

            override fun onError(e: Exception) {
                // A failed load still completes the deferred and leaves fetchedProfile unchanged.
                profilesLoaded.complete(Unit)
            }
        })
    }

    companion object {
        /**
         * Keeps only the id and name of the PIDProfile.
         */
        private fun PIDProfile.toViewModel(): Profile {
            return Profile(id = id, name = name)
        }
    }

}
