/*
 * End-to-end tests of adding a profile through QR scan, manual entry and a deep link, run against
 * the test backend. A scan is answered by replying to the scanner intent the activity started.
 * Forms are filled by setting text and clicking views, and the backend's recorded requests are
 * then checked. waitFor advances the main looper in 100 ms steps until a view, toast or stored
 * state appears. The helpers at the bottom rebuild QR payloads and employee ids the way the app
 * and backend expect them.
 */
package io.alnelio.android.core.addprofile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.FirebaseMessaging
import com.hbb20.CountryCodePicker
import io.alnelio.android.core.AppTest
import io.alnelio.android.core.R
import io.alnelio.android.core.addprofile.ui.AddProfileSuccessBottomSheet
import io.alnelio.android.core.backend
import io.alnelio.android.core.common.domain.adapter.ProfileDatabaseAdapter
import io.alnelio.android.core.context
import io.alnelio.android.core.cryptography.encodeToBase64String
import io.alnelio.android.core.cryptography.sha256HexString
import io.alnelio.android.core.idleUntil
import io.alnelio.android.core.saveProfile
import io.alnelio.android.core.storage.db.AlneLioDatabase
import io.alnelio.vr5.MainActivity
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddProfileTest : AppTest() {

    @Test
    fun qrScanWithTokenAsksCountryCodeThenVerifiesByItself() {
        val activity = start(AddProfileMode.QR_SCAN)
        // A QR string followed by a dollar sign and a Base64 token makes the app fetch the codes
        // itself, so no code-entry screen is shown.
        scan(activity, qr("org-beta", "Cara Cole;cara@beta.example;cara@home.example;07700900333") + "$" + b64("auto-osm-cara"))
        // Here the phone number has no plus prefix, so the app asks for a country code first.
        waitFor { activity.shows(R.id.country_code_picker_fragment) }
        activity.findViewById<CountryCodePicker>(R.id.country_code_picker_fragment).setCountryForPhoneCode(44)
        activity.click(R.id.register_profile_button_confirm_fragment)
        waitFor { activity.shows(R.id.save_profile_button_save) }

        // Only the newest registration is checked, because several tests register against the same
        // backend.
        val register = backend.received("$V1/profile").last()
        assertEquals("+44", register.header("country-code"))
        assertEquals("org-beta", register.getString("organization_id"))
        assertEquals("07700900333", register.getJSONObject("primary_dataset").getString("Phone Number"))
        val codes = backend.received("$V1/auto_osm/${empId("org-beta", "cara@beta.example")}/codes").single()
        assertEquals("auto-osm-cara", codes.header("auto-osm-profile-token"))
        // The SMS code sent to verify-osm must equal the one the backend issued, which shows the
        // automatically fetched codes were used.
        assertEquals(backend.osmCodes(empId("org-beta", "cara@beta.example"))[0], backend.received("$V1/verify-osm").last().getString("sms_code"))
    }

    @Test
    fun qrScanWithoutTokenAsksForCodesAndInvalidRefusedOrCancelledScansEndTheJob() {
        val asking = start(AddProfileMode.QR_SCAN)
        // Without a token the app asks for both codes; a number already starting with +44 gives
        // that country code with no picker.
        scan(asking, qr("org-beta", "Eve Evans;eve@beta.example;eve@home.example;+447700900555"))
        waitFor { asking.shows(R.id.verify_profile_edit_text_sms_code) && asking.shows(R.id.verify_profile_edit_text_email_code) }
        assertEquals("+44", backend.received("$V1/profile").last().header("country-code"))

        val invalid = start(AddProfileMode.QR_SCAN)
        // Only two fields in the person part, so the payload is rejected before any request and
        // the activity ends cancelled.
        scan(invalid, "0:" + b64("org-beta") + "." + b64("Eve Evans;eve@beta.example"))
        waitFor { invalid.isFinishing }
        assertEquals("Invalid QR code", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(invalid).resultCode)

        val refused = start(AddProfileMode.QR_SCAN)
        // An empty organization id ends the activity with the toast Missing organization_id.
        scan(refused, qr("", "Eve Evans;eve@beta.example;eve@home.example;+447700900555"))
        waitFor { refused.isFinishing }
        assertEquals("Missing organization_id", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).resultCode)

        val cancelled = start(AddProfileMode.QR_SCAN)
        // A null result is sent back as a cancelled scan, which closes the activity at once, so
        // there is nothing to wait for.
        scan(cancelled, null)
        assertTrue(cancelled.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
    }

    @Test
    fun addsProfileByHand() {
        // A profile saved beforehand with the same corporate e-mail makes the first registration
        // attempt fail as a duplicate.
        saveProfile("org-alpha", "ann@alpha.example", "Ann", fullName = "Ann Adams")
        val activity = start(AddProfileMode.MANUAL)
        activity.fillRegistration("Dan Drake", "dan@home.example", "ann@alpha.example", "7700900444")
        activity.click(R.id.register_profile_button_confirm)
        waitFor { ShadowToast.getTextOfLatestToast() == "Profile already exists" }
        activity.type(R.id.register_profile_edit_text_corporate_email_id, "dan@alpha.example")
        activity.click(R.id.register_profile_button_confirm)
        waitFor { activity.shows(R.id.verify_profile_button_verify) }

        val (smsCode, mailCode) = backend.osmCodes(empId("org-alpha", "dan@alpha.example"))
        // Replacing the first character with x keeps the code's length but makes it wrong, so the
        // app reaches verification and is refused.
        activity.type(R.id.verify_profile_edit_text_sms_code, "x" + smsCode.drop(1))
        activity.type(R.id.verify_profile_edit_text_email_code, mailCode)
        activity.click(R.id.verify_profile_button_verify)
        waitFor { ShadowToast.getTextOfLatestToast() == "Incorrect verification code" }
        activity.type(R.id.verify_profile_edit_text_sms_code, smsCode)
        activity.click(R.id.verify_profile_button_verify)
        waitFor { activity.shows(R.id.save_profile_button_save) }
        // A name that already belongs to a saved profile is refused; the second save with a new
        // name succeeds.
        activity.save("Ann", "1357", "1357")
        waitFor { ShadowToast.getTextOfLatestToast() == "Profile with given name already exists" }
        activity.save("Dan", "1357", "1357")
        acceptSuccess(activity)

        assertEquals("+44", backend.received("$V1/profile").last().header("country-code"))
        // Both names are listed in name order, the one saved beforehand and the one just added.
        assertEquals(listOf("Ann", "Dan"), profiles().map { it.profileName })
    }

    @Test
    fun backOnTheSaveScreenEndsAddingByHand() {
        val activity = start(AddProfileMode.MANUAL)
        activity.fillRegistration("Fay Ford", "fay@home.example", "fay@alpha.example", "7700900666")
        activity.click(R.id.register_profile_button_confirm)
        waitFor { activity.shows(R.id.verify_profile_button_verify) }
        val (smsCode, mailCode) = backend.osmCodes(empId("org-alpha", "fay@alpha.example"))
        activity.type(R.id.verify_profile_edit_text_sms_code, smsCode)
        activity.type(R.id.verify_profile_edit_text_email_code, mailCode)
        activity.click(R.id.verify_profile_button_verify)
        waitFor { activity.shows(R.id.save_profile_button_save) }

        // Back from the save screen closes the whole activity cancelled, not just the last step.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    @Config(qualifiers = "h1000dp")
    fun deepLinkAddsSavedProfileWithItsKeysRolesAndPushThenHomeListsIt() {
        saveProfile("org-alpha", "ann@alpha.example", "Ann", fullName = "Ann Adams")
        saveProfile("org-beta", "cara@beta.example", "Cara", fullName = "Cara Cole")
        // A role added before the link is followed, so the new profile should receive it after the
        // default role.
        backend.addRole("org-alpha", "Approver")
        val link = qr("org-alpha", "Bob Baker;bob@alpha.example;bob@home.example;+447700900222")
        // The link path holds two Base64 segments, the QR payload and the token; home passes them
        // on unchanged.
        val home = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://alnelio.example/${b64(link)}/${b64("auto-osm-bob")}"))
        ).setup().get()
        val started = shadowOf(home).nextStartedActivityForResult
        assertEquals(AddProfileMode.DEEP_LINK, started.intent.getParcelableExtra<AddProfileMode>(AddProfileActivity.EXTRA_ADD_PROFILE_MODE))
        assertEquals("${b64(link)}/${b64("auto-osm-bob")}", started.intent.getStringExtra(AddProfileActivity.ADD_PROFILE_DATA))

        // Builds the add-profile activity from the intent home started, because Robolectric does
        // not launch it by itself.
        val activity = Robolectric.buildActivity(AddProfileActivity::class.java, started.intent).setup().get()
        waitFor { activity.shows(R.id.save_profile_button_save) }
        // A confirmation that differs from the PIN is refused before anything is saved.
        activity.save("Bob", "2468", "2486")
        waitFor { ShadowToast.getTextOfLatestToast() == "PIN is not matching" }
        activity.save("Bob", "2468", "2468")
        waitFor { activity.successSheet() != null }
        val bob = profiles().single { it.profileName == "Bob" }.profileId
        val db = AlneLioDatabase.getInstance(context)
        val empId = empId("org-alpha", "bob@alpha.example")
        val push = "$V1/push-notification-register"
        // Push registration, key upload and role download run in the background, so the test waits
        // until all of them are seen together.
        waitFor {
            backend.received(push).any { it.getString("corporate_email") == "bob@alpha.example" } && io {
                db.signingKeyPairDao().getCountOfKeys(bob) == 1 && db.profileKeyPairDao().getProfileKeyPairStatus(bob)?.publicKeyUploaded == true &&
                    runBlocking { db.profileroleDao().getRoleName(bob) } == listOf("DEFAULT", "Approver")
            }
        }
        acceptSuccess(activity)

        // The key pair stored for the profile must be the one whose public half the backend holds.
        assertEquals(backend.publicKey(empId), io { db.profileKeyPairDao().getProfileKeyPair(bob).publicKey.encodeToBase64String() })
        assertEquals(1, backend.signingKeyFingerprints(empId).size)
        // The organization is found by the first ten hex characters of its SHA-256 digest, the
        // same public id the migration gives.
        assertEquals("org-alpha", io { db.organizationDetailDao().getOrganizationId(sha256HexString("org-alpha").take(10)) })
        assertEquals(1, io { db.datasetDao().getProfileDatasetDataByProfileId(bob) }.size)
        assertTrue(backend.received("$V1/auto_osm/token/disable").any { it.header("emp-id") == empId })
        var token: String? = null
        // Reads the Firebase token directly and compares it with the one sent with the push
        // registration.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token = it }
        waitFor { token != null }
        assertEquals(token, backend.received(push).last { it.getString("corporate_email") == "bob@alpha.example" }.getString("token"))

        // Hands the add-profile result back to home, which then reloads its list and shows the
        // toast.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitFor { home.listedProfiles() == listOf("Ann", "Bob", "Cara") }
        assertEquals("Profile added", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linkWithoutDataClosesHome() {
        // A link with no path data makes home finish without starting the add-profile activity.
        val home = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://alnelio.example/"))).setup().get()
        assertTrue(home.isFinishing)
        assertEquals(null, shadowOf(home).nextStartedActivity)
    }

    /**
     * An empty data string is passed, since these modes get their input from a scan or from the
     * form.
     */
    private fun start(mode: AddProfileMode): AppCompatActivity =
        Robolectric.buildActivity(AddProfileActivity::class.java, AddProfileActivity.getIntent(context, mode, "")).setup().get()

    /**
     * Asserts the activity opened the zxing scanner, then replies to it; null contents become a
     * cancelled result with no SCAN_RESULT.
     */
    private fun scan(activity: Activity, contents: String?) {
        val scanner = shadowOf(activity).nextStartedActivity
        assertEquals("com.google.zxing.client.android.SCAN", scanner.action)
        val result = if (contents == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        shadowOf(activity).receiveResult(scanner, result, Intent().putExtra("SCAN_RESULT", contents))
    }

    /** Fills the registration form for org-alpha, with a +44 number. */
    private fun Activity.fillRegistration(name: String, personalEmail: String, corporateEmail: String, phone: String) {
        type(R.id.register_profile_edit_text_employee_name, name)
        type(R.id.register_profile_edit_text_organisation_id, "org-alpha")
        type(R.id.register_profile_edit_text_personal_email_id, personalEmail)
        type(R.id.register_profile_edit_text_corporate_email_id, corporateEmail)
        type(R.id.register_profile_edit_text_contact_number, phone)
        findViewById<CountryCodePicker>(R.id.country_code_picker).setCountryForPhoneCode(44)
    }

    private fun Activity.save(name: String, pin: String, confirmation: String) {
        type(R.id.save_profile_edit_text_profile_name, name)
        type(R.id.save_profile_edit_text_profile_pin, pin)
        type(R.id.save_profile_edit_text_confirm_pin, confirmation)
        click(R.id.save_profile_button_save)
    }

    /**
     * Returns the sheet's dialog only while it is showing, so a null means it has not appeared yet
     * or was closed.
     */
    private fun AppCompatActivity.successSheet() =
        supportFragmentManager.fragments.filterIsInstance<AddProfileSuccessBottomSheet>().singleOrNull()?.dialog?.takeIf { it.isShowing }

    private fun acceptSuccess(activity: AppCompatActivity) {
        waitFor { activity.successSheet() != null }
        // Clicking the sheet's button must finish the activity with RESULT_OK, which home treats
        // as a profile added.
        activity.successSheet()!!.findViewById<View>(R.id.add_profile_success_button).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    private fun Activity.listedProfiles(): List<String> {
        // A missing list gives an empty result, so waitFor keeps polling instead of throwing.
        val list = findViewById<RecyclerView>(io.alnelio.vr5.R.id.added_profiles_recycler_view) ?: return emptyList()
        return (0 until list.childCount).mapNotNull {
            list.getChildAt(it).findViewById<TextView>(io.alnelio.vr5.R.id.item_profile_card_text_view_name)?.text?.toString()
        }
    }

    private fun Activity.shows(id: Int) = findViewById<View>(id)?.isShown == true
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())
    /**
     * Reads a header the backend recorded with the request.
     */
    private fun JSONObject.header(name: String) = getJSONObject("headers").getString(name)
    /**
     * Runs on the IO dispatcher because the database forbids queries on the main thread.
     */
    private fun profiles() = runBlocking(Dispatchers.IO) { ProfileDatabaseAdapter(AlneLioDatabase.getInstance(context).profileDao()).getAll() }
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }
    /**
     * Advancing the clock by 100 ms each round also runs delayed posts, such as those behind
     * toasts and animations.
     */
    private fun waitFor(done: () -> Boolean) = idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }
    private fun b64(text: String) = text.toByteArray().encodeToBase64String()
    /**
     * The QR format is 0, a colon, the Base64 organization id, a dot and the Base64 person fields
     * separated by semicolons.
     */
    private fun qr(organizationId: String, person: String) = "0:" + b64(organizationId) + "." + b64(person)
    /**
     * Recomputes the employee id as a SHA-256 hex digest over the organization and corporate
     * e-mail, so tests can look up what the backend recorded for that person.
     */
    private fun empId(organizationId: String, email: String) = sha256HexString("corp:email:$organizationId:$email")

    private companion object {
        const val V1 = "/api/v1/organizations/employees"
    }
}
