/*
 * Checks where LaunchActivity sends the user: with fresh preferences it starts onboarding, and
 * after SharedPreferenceManager records that the first run is over it starts MainActivity; in both
 * cases the launcher finishes itself.
 */
package io.alnelio.vr5

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    @Test
    fun firstRunOpensOnboarding() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()

        assertEquals(onBoardingScreen::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun laterRunOpensHome() {
        // The flag is written before the activity is built, because the route is chosen while the
        // activity starts.
        SharedPreferenceManager(RuntimeEnvironment.getApplication()).setFirstTime(false)

        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
