/*
 * Drives MainActivity under Robolectric: which fragment fills the home container, how the profile
 * list is built from three leading items followed by one card per profile, and which screens the
 * buttons start for a result, with what request code and add mode. The answer helper takes the
 * home activity through the lifecycle of a started screen returning, then checks the toast and the
 * reloaded cards, so tests go click, read the started intent, change the database, answer. Two
 * further tests cover the device-id dialog with its clipboard copy and the notification prompt
 * with its stored don't-ask-again flag.
 */
package io.alnelio.vr5

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.alnelio.android.core.AppTest
import io.alnelio.android.core.addprofile.AddProfileActivity
import io.alnelio.android.core.addprofile.AddProfileMode
import io.alnelio.android.core.context
import io.alnelio.android.core.idleUntil
import io.alnelio.android.core.saveProfile
import io.alnelio.android.core.storage.db.AlneLioDatabase
import io.alnelio.android.core.swiftlogin.SwiftLoginActivity
import io.alnelio.android.core.viewprofile.ViewProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    /**
     * Returns the controller rather than the activity, so answer can later drive the lifecycle.
     */
    private fun launchHome(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, MainActivity.getIntent(context)).setup()

    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.home_fragment_container_view)

    private fun MainActivity.list(): RecyclerView = findViewById(R.id.added_profiles_recycler_view)

    /**
     * RecyclerView binds only the items in view, so the list is scrolled first and the test waits
     * until the holder for that position exists.
     */
    private fun MainActivity.row(position: Int): View {
        list().scrollToPosition(position)
        idleUntil { list().findViewHolderForAdapterPosition(position) != null }
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Adapter positions 0 to 2 hold the title, the add card and the "Your profiles" heading, so
     * cards begin at 3; each card reads as its icon text, a space and the name, such as "a alpha".
     */
    private fun MainActivity.cards(): List<String> = (3 until list().adapter!!.itemCount).map { i ->
        row(i).run {
            findViewById<TextView>(R.id.item_profile_card_text_view_icon).text.toString() + " " +
                findViewById<TextView>(R.id.item_profile_card_text_view_name).text
        }
    }

    /**
     * Idling the main looper runs the work the click posted before the test looks at its effects.
     */
    private fun View.tap() {
        performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainActivity.click(id: Int) = findViewById<View>(id).tap()

    private fun MainActivity.chooseAddOption(button: Int) {
        // Row 1 is the add card; its button opens the bottom sheet tagged
        // addProfileOptionsBottomSheet.
        row(1).findViewById<View>(R.id.item_home_add_profile_card_add_button).tap()
        val sheet = (shown() as AllProfilesFragment).childFragmentManager.findFragmentByTag("addProfileOptionsBottomSheet")!!
        sheet.requireView().findViewById<View>(button).tap()
        // Picking an option has to dismiss the sheet, either while it is still being removed or
        // after it is gone.
        assertTrue(sheet.isRemoving || !sheet.isAdded)
    }

    private fun MainActivity.started(requestCode: Int, target: Class<*>): Intent {
        // Each call consumes the next started intent, so calls must follow the order in which the
        // screens were started.
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        assertEquals(target.name, started.intent.component?.className)
        return started.intent
    }

    private fun Intent.mode() = getParcelableExtra<AddProfileMode>(AddProfileActivity.EXTRA_ADD_PROFILE_MODE)

    /** The started screen covers home (stop) and, once it finishes, home restarts with its result. */
    private fun ActivityController<MainActivity>.answer(request: Intent, resultCode: Int, toast: String?, cardsAfter: List<String>) =
        pause().stop().restart().get().apply {
            // The toast count is taken before the result, so a new toast is detected even when its
            // text matches an earlier one.
            val toasts = ShadowToast.shownToastCount()
            shadowOf(this).receiveResult(request, resultCode, null)
            resume()
            if (toast != null) idleUntil { ShadowToast.shownToastCount() > toasts }
            // With no cards left, home switches to NoProfileFragment; otherwise it waits until the
            // item count is 3 plus the cards, so ["a alpha"] waits for 4.
            idleUntil {
                if (cardsAfter.isEmpty()) shown() is NoProfileFragment
                else shown() is AllProfilesFragment && list().adapter!!.itemCount == 3 + cardsAfter.size
            }
            // A null toast means the result must not add any toast.
            if (toast == null) assertEquals(toasts, ShadowToast.shownToastCount())
            else assertEquals(toast, ShadowToast.getTextOfLatestToast())
            if (cardsAfter.isNotEmpty()) assertEquals(cardsAfter, cards())
        }

    private fun deleteProfile(id: Long) =
        thread { AlneLioDatabase.getInstance(context).profileDao().deleteProfileHavingId(id) }.join()

    @Test
    fun noProfileScreenStartsBothWaysToAddAndComesBackWhenTheLastProfileGoes() {
        val controller = launchHome()
        val home = controller.get()
        idleUntil { home.shown() is NoProfileFragment }
        // The home screen opens with no dialog.
        assertNull(ShadowDialog.getLatestDialog())

        home.click(R.id.no_profile_button_add_profile_manual)
        assertEquals(AddProfileMode.MANUAL, home.started(AddProfileActivity.REQUEST_CODE, AddProfileActivity::class.java).mode())
        home.click(R.id.no_profile_button_add_profile_scan_qr)
        val scan = home.started(AddProfileActivity.REQUEST_CODE, AddProfileActivity::class.java)
        assertEquals(AddProfileMode.QR_SCAN, scan.mode())
        // The QR scan request starts with an empty ADD_PROFILE_DATA extra.
        assertEquals("", scan.getStringExtra(AddProfileActivity.ADD_PROFILE_DATA))

        // Saved before answering, so the reload after RESULT_OK finds it.
        val zulu = saveProfile("org-zulu", "zed@zulu.example", "zulu")
        controller.answer(scan, Activity.RESULT_OK, "Profile added", listOf("z zulu"))

        // Row 3 is the first and only card.
        home.row(3).tap()
        deleteProfile(zulu.id)
        // Once the last profile is deleted, home returns to NoProfileFragment.
        controller.answer(home.started(ViewProfileActivity.REQUEST_CODE, ViewProfileActivity::class.java), ViewProfileActivity.RESULT_PROFILE_DELETED, "Profile deleted", emptyList())
    }

    @Test
    fun profilesListOpensTheirScreensAndReloadsOnResults() {
        val alpha = saveProfile("org-alpha", "ann@alpha.example", "alpha")
        val bravo = saveProfile("org-bravo", "bob@bravo.example", "bravo")
        val controller = launchHome()
        val home = controller.get()
        // Five items: the three leading rows plus the two cards.
        idleUntil { home.shown() is AllProfilesFragment && home.list().adapter!!.itemCount == 5 }
        assertEquals(listOf("a alpha", "b bravo"), home.cards())
        assertEquals("Secure sign-in with your profiles", (home.row(0) as TextView).text.toString())
        assertEquals("Your profiles", (home.row(2) as TextView).text.toString())

        // Row 4 is the second card, which is bravo.
        home.row(4).tap()
        val opened = home.started(ViewProfileActivity.REQUEST_CODE, ViewProfileActivity::class.java)
        assertEquals(bravo.id, opened.getLongExtra("profile_id", -1))
        deleteProfile(bravo.id)
        controller.answer(opened, ViewProfileActivity.RESULT_PROFILE_DELETED, "Profile deleted", listOf("a alpha"))

        home.chooseAddOption(R.id.add_profile_options_button_add_manually)
        val manual = home.started(AddProfileActivity.REQUEST_CODE, AddProfileActivity::class.java)
        assertEquals(AddProfileMode.MANUAL, manual.mode())
        // Cancelling shows a toast and leaves the list as it was.
        controller.answer(manual, Activity.RESULT_CANCELED, "Profile registration cancelled", listOf("a alpha"))

        home.chooseAddOption(R.id.add_profile_options_button_scan_qr)
        val scan = home.started(AddProfileActivity.REQUEST_CODE, AddProfileActivity::class.java)
        assertEquals(AddProfileMode.QR_SCAN, scan.mode())
        saveProfile("org-charlie", "cy@charlie.example", "charlie")
        controller.answer(scan, Activity.RESULT_OK, "Profile added", listOf("a alpha", "c charlie"))

        home.click(R.id.added_profiles_button_swift_login)
        val swift = home.started(SwiftLoginActivity.REQUEST_CODE, SwiftLoginActivity::class.java)
        // A cancelled swift login shows no toast and changes nothing.
        controller.answer(swift, SwiftLoginActivity.RESULT_CANCELLED, null, listOf("a alpha", "c charlie"))
        // With bravo gone, row 3 is alpha's card.
        home.row(3).tap()
        assertEquals(alpha.id, home.started(ViewProfileActivity.REQUEST_CODE, ViewProfileActivity::class.java).getLongExtra("profile_id", -1))
    }

    @Test
    fun deviceIdDialogShowsCopiesAndCancels() {
        saveProfile("org-alpha", "ann@alpha.example", "alpha")
        val home = launchHome().get()
        idleUntil { home.shown() is AllProfilesFragment }
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        home.click(R.id.home_all_profiles_toolbar_ibutton)
        val first = ShadowDialog.getLatestDialog()
        // The dialog shows the device identifier in its content view.
        assertEquals("5a1e0c3d9b7f2e41", first.findViewById<TextView>(R.id.home_all_profiles_toolbar_ibutton_content).text.toString())
        assertEquals(
            context.getString(R.string.label_home_all_profiles_toolbar_ibutton_title),
            first.findViewById<TextView>(R.id.home_all_profiles_toolbar_ibutton_title).text.toString()
        )
        // Cancel closes the dialog without putting anything on the clipboard.
        first.findViewById<View>(R.id.cancel).performClick()
        assertFalse(first.isShowing)
        assertFalse(clipboard.hasPrimaryClip())

        home.click(R.id.home_all_profiles_toolbar_ibutton)
        val second = ShadowDialog.getLatestDialog()
        // Copy closes the dialog and puts the text it showed on the clipboard.
        second.findViewById<View>(R.id.copy).performClick()
        assertFalse(second.isShowing)
        assertEquals("5a1e0c3d9b7f2e41", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun notificationPromptStoresDontAskAgainAndOpensSettings() {
        // With notifications disabled, each launch shows the prompt until the flag is stored.
        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val dontAsk = { context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("DONT_ASK_AGAIN", false) }
        fun prompt(): Pair<MainActivity, AlertDialog> {
            // Resetting first makes sure the latest alert dialog is the one this launch showed.
            ShadowAlertDialog.reset()
            val home = launchHome().get()
            return home to ShadowAlertDialog.getLatestAlertDialog().also { assertTrue(it.isShowing) }
        }

        val (home, dialog) = prompt()
        // The positive button opens the app's notification settings and does not store the flag.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).tap()
        assertFalse(dontAsk())
        val settings = shadowOf(home).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(context.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        val again = prompt().second
        // Read more shows the full message and hides the short one.
        again.findViewById<View>(R.id.enable_notification_ReadMore).performClick()
        val full = again.findViewById<TextView>(R.id.enable_notification_FullMessage)
        assertEquals(View.VISIBLE, full.visibility)
        assertTrue(full.text.contains("click here to learn more"))
        assertEquals(View.GONE, again.findViewById<View>(R.id.enable_notification_Message).visibility)
        // The checkbox together with the negative button stores DONT_ASK_AGAIN as true.
        again.findViewById<View>(R.id.cbDontAskAgain).performClick()
        again.getButton(AlertDialog.BUTTON_NEGATIVE).tap()
        assertTrue(dontAsk())

        ShadowAlertDialog.reset()
        // After the flag is stored, a new launch shows no prompt.
        launchHome()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
