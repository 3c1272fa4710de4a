/*
 * Robolectric tests of the onboarding screen. Each test builds the activity through its full
 * start-up, then drives the tab strip and the skip button with real clicks. Between a click and
 * the checks, the test idles the main looper so that posted page changes have run. The first test
 * walks all three pages and then skips; the second selects a page, recreates the activity and
 * expects the same page back.
 */
package io.alnelio.vr5

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import io.alnelio.android.core.AppTest
import io.alnelio.android.core.context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest : AppTest() {

    @Test
    fun threePagesWithDotsAndSkipOpensHome() {
        val activity = Robolectric.buildActivity(onBoardingScreen::class.java, Intent(context, onBoardingScreen::class.java))
            .setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.onBoardingViewPager)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(3, tabs.tabCount)

        listOf("Simple", "Smooth", "Secure").forEachIndexed { position, title ->
            tabs.getTabAt(position)!!.view.performClick()
            // Robolectric's main looper runs posted work only when idled, so the page switch
            // started by a tab click is not visible to the asserts until this call.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(position, pager.currentItem)
            // A page fragment is found by the tag ViewPager2's FragmentStateAdapter gives it, "f"
            // plus its item id. Position 2 gives "f2" as long as the item ids are the positions.
            val page = activity.supportFragmentManager.findFragmentByTag("f$position")!!.requireView()
            assertEquals(title, page.findViewById<TextView>(R.id.onBoardingScreenTitle).text.toString())
        }

        activity.findViewById<View>(R.id.skipBtn).performClick()

        assertFalse(SharedPreferenceManager(context).isFirstTime())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theShownPageSurvivesARotation() {
        val controller = Robolectric.buildActivity(onBoardingScreen::class.java, Intent(context, onBoardingScreen::class.java)).setup()
        controller.get().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.view.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // recreate() tears the activity down with its saved state and builds a new instance, and
        // get() returns that new instance, so views found on the old one must not be reused.
        val activity = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, activity.findViewById<ViewPager2>(R.id.onBoardingViewPager).currentItem)
        val page = activity.supportFragmentManager.findFragmentByTag("f1")!!.requireView()
        assertEquals("Smooth", page.findViewById<TextView>(R.id.onBoardingScreenTitle).text.toString())
    }
}
