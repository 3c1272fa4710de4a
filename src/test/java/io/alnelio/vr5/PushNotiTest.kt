/*
 * Robolectric tests of the push message handler and of the home screen opened from its
 * notification. Each test saves profiles as needed, hands a data message to a fresh service
 * through deliver, then reads the notifications held by the shadow NotificationManager. A
 * notification's content intent is replayed into MainActivity, and window focus is given so that
 * the expected SwiftLoginActivity start can be read from the shadow.
 */
package io.alnelio.vr5

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import io.alnelio.android.core.AppTest
import io.alnelio.android.core.context
import io.alnelio.android.core.saveProfile
import io.alnelio.android.core.swiftlogin.SwiftLoginActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotiTest : AppTest() {

    @Test
    fun aRequestWithTheSecondProfilesPinIsNotifiedAndItsTapStartsSwiftLogin() {
        saveProfile(ORG, "alpha@org.example", "alpha", pin = "1111")
        saveProfile(ORG, "beta@org.example", "beta", pin = "2222")

        // The PIN matches the second saved profile, not the first, so a match against any saved
        // profile is expected to be notified.
        deliver("request-public-ip" to "127.0.0.1", "authvr5_pin" to "2222", "login_data" to LOGIN_DATA)
        idle { notifications.isNotEmpty() }
        val notification = notifications.single()
        assertEquals("Login request", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Approve the login on your laptop", notification.extras.getString(Notification.EXTRA_TEXT))

        val home = Robolectric.buildActivity(MainActivity::class.java, shadowOf(notification.contentIntent).savedIntent)
            .setup().windowFocusChanged(true).get()
        assertEquals(LOGIN_DATA, clipboard.primaryClip?.getItemAt(0)?.text.toString())
        assertEquals(SwiftLoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun aTappedRequestStartsSwiftLoginOnceAndNotAgainOnReturn() {
        deliver("request-public-ip" to "127.0.0.1", "login_data" to LOGIN_DATA)
        val notification = notifications.single()

        val controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(notification.contentIntent).savedIntent)
            .setup().windowFocusChanged(true)
        val home = controller.get()
        assertEquals(SwiftLoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        // Back from swift login, home regains focus.
        controller.pause().stop().restart().resume().windowFocusChanged(true)
        // nextStartedActivity removes the intent it returns from the shadow's queue, so null here
        // means that going back through the lifecycle and regaining focus started nothing more.
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun anotherIpOrAWrongPinIsNotNotified() {
        saveProfile(ORG, "alpha@org.example", "alpha", pin = "1111")

        deliver("request-public-ip" to "203.0.113.9")
        deliver("request-public-ip" to "127.0.0.1", "authvr5_pin" to "9999")
        // done always answers false, so this waits the full 5 seconds (deadline is now plus 5 ×
        // 1_000_000_000 ns), which gives a late notification time to be posted before the empty
        // check.
        idle(seconds = 5) { false }

        assertTrue(notifications.isEmpty())
    }

    private companion object {
        const val ORG = "org-push"
        const val LOGIN_DATA = "1:eyJvcmdfaWQiOiIwMTIzNDU2Nzg5In0="
        /**
         * These getters re-read the system service on each access, so every check sees the
         * notifications posted so far rather than a list taken once.
         */
        val clipboard get() = context.getSystemService(ClipboardManager::class.java)
        val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

        /**
         * Each message gets a newly created service instance. In the map sum the right-hand map
         * wins, so a pair in data with the key title or body replaces that default.
         */
        fun deliver(vararg data: Pair<String, String>) = Robolectric.buildService(PushNoti::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf("title" to "Login request", "body" to "Approve the login on your laptop") + data))

        fun idle(seconds: Long = 60, done: () -> Boolean) {
            val deadline = System.nanoTime() + seconds * 1_000_000_000
            while (!done() && System.nanoTime() < deadline) {
                // idleFor advances the paused main looper's clock by 50 ms and runs what falls
                // due, while the 20 ms sleep gives other threads real time to finish.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
            }
        }
    }
}
