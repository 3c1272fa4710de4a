/*
 * Checks under Robolectric that starting onBoardingScreen and MainActivity with the default build
 * tags shows no dialog. With build tags that contain test-keys, onBoardingScreen shows exactly one
 * device-not-secure alert. That alert ignores Back, and its only button starts the home screen, so
 * the app can be left but not continued.
 */
package io.alnelio.android.core.common

import android.content.Intent
import android.widget.TextView
import io.alnelio.android.core.AppTest
import io.alnelio.android.core.R
import io.alnelio.android.core.context
import io.alnelio.vr5.MainActivity
import io.alnelio.vr5.onBoardingScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SecurityUtilsTest : AppTest() {

    @Test
    fun cleanDeviceShowsNoAlert() {
        Robolectric.buildActivity(onBoardingScreen::class.java, Intent(context, onBoardingScreen::class.java)).setup()
        Robolectric.buildActivity(MainActivity::class.java, MainActivity.getIntent(context)).setup()

        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun rootedDeviceAlertLeavesForHomeScreen() {
        // Build tags containing test-keys are the device condition the alert is expected to react
        // to; the clean test keeps Robolectric's default tags.
        ShadowBuild.setTags("release-keys,test-keys")
        val controller = Robolectric.buildActivity(onBoardingScreen::class.java, Intent(context, onBoardingScreen::class.java)).setup()
        // The screen goes through a pause and resume before the check, and single() below fails if
        // more than one dialog was shown, so resuming must not stack a second alert.
        controller.pause().resume()

        val alert = ShadowDialog.getShownDialogs().single()
        assertTrue(alert.isShowing)
        assertEquals(context.getString(R.string.pid_title_device_not_secure), alert.findViewById<TextView>(R.id.alert_box_title).text.toString())
        assertEquals(context.getString(R.string.pid_message_device_rooted), alert.findViewById<TextView>(R.id.alert_box_content).text.toString())
        // Back must not dismiss the alert, which is still showing afterwards.
        alert.onBackPressed()
        assertTrue(alert.isShowing)

        // The alert's button has to launch a MAIN intent with the HOME category.
        alert.findViewById<TextView>(R.id.alert_box_button).performClick()
        val home = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
    }
}
