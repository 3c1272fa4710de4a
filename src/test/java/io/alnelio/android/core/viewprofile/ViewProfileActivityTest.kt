/*
 * Exercises ViewProfileActivity under Robolectric by saving a profile with saveProfile, opening
 * the activity on that profile's id, then clicking option views and typing PINs on the on-screen
 * number pad. Each outcome is checked three ways: visible text and toasts, rows read back from
 * AlneLioDatabase through the domain adapters, and the requests that the backend fake recorded.
 * Fragment swaps, dialogs and network calls complete asynchronously, so every step is followed by
 * an idleUntil wait on a fragment tag, a dialog or a toast, and the next step depends on that wait
 * having finished. The failed-PIN count is read from the same datastore the activity writes, so
 * within one test it carries over from one attempt to the next.
 */
package io.alnelio.android.core.viewprofile

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.FirebaseMessaging
import io.alnelio.android.core.AppTest
import io.alnelio.android.core.R
import io.alnelio.android.core.SavedProfile
import io.alnelio.android.core.addprofile.adapter.ProfileRegistrationApi
import io.alnelio.android.core.backend
import io.alnelio.android.core.common.domain.ProfileRoleDatabase
import io.alnelio.android.core.common.domain.adapter.AndroidSecureIdProvider
import io.alnelio.android.core.common.domain.adapter.DatasetDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.DefaultProfileEncryptionKeyProvider
import io.alnelio.android.core.common.domain.adapter.FailedPinAttemptsDatastore
import io.alnelio.android.core.common.domain.adapter.ProfileDataEncryptionService
import io.alnelio.android.core.common.domain.adapter.ProfileDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileKeyPairDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileRoleDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.SigningKeyPairDatabaseAdapter
import io.alnelio.android.core.common.domain.dto.PrimaryDataset
import io.alnelio.android.core.common.domain.dto.ProfileKeyPairStatus
import io.alnelio.android.core.context
import io.alnelio.android.core.idleUntil
import io.alnelio.android.core.network.okhttp.OkHttpAlneLioClient
import io.alnelio.android.core.saveProfile
import io.alnelio.android.core.storage.datastore.DataStoreModule
import io.alnelio.android.core.storage.db.AlneLioDatabase
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ViewProfileActivityTest : AppTest() {

    /**
     * Assigned only by open; every view and dialog helper below reads it, so open must run before
     * any of them.
     */
    private lateinit var activity: ViewProfileActivity
    /**
     * A getter, so the database is fetched through getInstance on every use rather than kept in a
     * field.
     */
    private val db get() = AlneLioDatabase.getInstance(context)

    @Test
    fun showsTheProfileDetails() {
        // fullName is passed so the full-name view has a known value to compare against.
        open(saveProfile("org-details", "ada@details.example", "work", fullName = "Ada Lovelace"))

        assertEquals("work", text(R.id.profile_details_text_view_profile_name))
        assertEquals("Ada Lovelace", text(R.id.profile_details_text_view_user_full_name))
        // The organisation id from saveProfile is shown after the fixed prefix "Organisation ".
        assertEquals("Organisation org-details", text(R.id.profile_details_text_view_organization_name))
        // A freshly saved profile already has a key pair, which is why the generate option is
        // hidden here and the next test must delete the row to make it appear.
        assertEquals(View.GONE, view(R.id.profile_details_option_generate_key_pair).visibility)
        // The label says "Upload" rather than "Re-upload" because this profile's key has not been
        // sent yet.
        assertEquals("Upload profile public key", text(R.id.profile_details_text_view_label_upload_profile_public_key_option))
    }

    @Test
    fun generatesTheProfileKeyPair() {
        val profile = saveProfile("org-keypair", "kim@keypair.example", "keys")
        // A saved profile without a key pair, the state the generate option is offered in.
        io { db.openHelper.writableDatabase.execSQL("DELETE FROM ProfileKeyPairEntity WHERE profile_id = ?", arrayOf(profile.id)) }
        open(profile)
        // Without a key pair there is nothing to upload, so the upload option is hidden while the
        // generate option is offered.
        assertEquals(View.GONE, view(R.id.profile_details_option_upload_profile_public_key).visibility)
        click(R.id.profile_details_option_generate_key_pair)
        awaitPinScreen()
        // Backing out of the PIN screen must cancel generation; the status check two lines down
        // proves that nothing was stored.
        activity.onBackPressedDispatcher.onBackPressed()
        awaitPinScreenClosed()
        assertEquals(ProfileKeyPairStatus.NotGenerated, io { keyPairs().getProfileKeyPairStatus(profile.id) })

        runPinned(R.id.profile_details_option_generate_key_pair, profile.pin)

        assertEquals("Profile keypair generated", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, view(R.id.profile_details_option_generate_key_pair).visibility)
        assertEquals("Upload profile public key", text(R.id.profile_details_text_view_label_upload_profile_public_key_option))
        // Generated(false) goes together with the label still reading "Upload", because generating
        // a key does not upload it.
        assertEquals(ProfileKeyPairStatus.Generated(false), io { keyPairs().getProfileKeyPairStatus(profile.id) })
    }

    @Test
    fun uploadsAndReUploadsThePublicKeyAfterPinMistakes() {
        val profile = saveProfile("org-upload", "uma@upload.example", "upload")
        open(profile)

        click(R.id.profile_details_option_upload_profile_public_key)
        // 9999 is a wrong PIN for this profile, so it brings up the incorrect-PIN dialog and is
        // counted once.
        enterPin("9999")
        val incorrect = awaitDialog()
        assertEquals("Wrong PIN entered for profile upload", text(incorrect, R.id.incorrect_pin_text_view_message))
        assertEquals(1, failedAttempts(profile))
        incorrect.press(R.id.incorrect_pin_button_ok)
        // Three digits are too short and only produce a toast; the digits stay on the pad, so
        // pressing 4 next completes 1234, which this test's success confirms is the saved PIN.
        enterPin("123")
        idleUntil { ShadowToast.getTextOfLatestToast() == "PIN must be 4 digits" }
        enterPin("4")
        awaitPinScreenClosed()

        assertEquals("Profile public key uploaded", ShadowToast.getTextOfLatestToast())
        assertEquals("Re-upload profile public key", text(R.id.profile_details_text_view_label_upload_profile_public_key_option))
        // A correct PIN resets the failed-attempt count, here from 1 back to 0.
        assertEquals(0, failedAttempts(profile))
        val publicKey = io { keyPairs().getProfileKeyPair(profile.id).publicKey }
        // The backend keeps the key as Base64 without line breaks, so the raw bytes from the
        // database are encoded the same way before comparing.
        assertEquals(Base64.encodeToString(publicKey, Base64.NO_WRAP), backend.publicKey(profile.empId))

        runPinned(R.id.profile_details_option_upload_profile_public_key, profile.pin)
        // Two publickey requests are expected, the first upload and the re-upload; they are
        // filtered by the emp-id header so that only this profile's requests are counted.
        assertEquals(2, backend.received("/api/v1/organizations/employees/publickey").count { it.headers("emp-id") == profile.empId })
    }

    @Test
    fun threeWrongPinsInARowDeleteTheProfile() {
        val profile = saveProfile("org-lockout", "lee@lockout.example", "locked")
        open(profile)
        click(R.id.profile_details_option_upload_profile_public_key)
        // it is 0 and then 1, so the PINs tried are 0000 and 0001; after each one the
        // incorrect-PIN dialog has to be dismissed before the pad accepts input again.
        repeat(2) {
            enterPin("000$it")
            awaitDialog().press(R.id.incorrect_pin_button_ok)
        }
        // The third wrong PIN in a row deletes the profile rather than showing the incorrect-PIN
        // dialog.
        enterPin("0002")

        val alert = awaitDialog()
        assertEquals(
            "Your profile locked was deleted after three incorrect PIN attempts.",
            text(alert, R.id.profile_deleted_after_brute_force_text_view_message)
        )
        assertTrue(io { db.profileDao().getAll() }.isEmpty())
        alert.press(R.id.profile_deleted_after_brute_force_button_ok)
        assertTrue(activity.isFinishing)
        // RESULT_PROFILE_DELETED is what the home screen acts on when it reloads its list after
        // this activity finishes.
        assertEquals(ViewProfileActivity.RESULT_PROFILE_DELETED, shadowOf(activity).resultCode)
    }

    @Test
    fun wrongPinsOnSigningKeyGenerationCountTowardTheLockout() {
        val profile = saveProfile("org-signing-lockout", "sid@signing-lockout.example", "guessed")
        // The three PINs are chosen by decryption failure, not guessed, so each one is certain to
        // be rejected and counted.
        val (first, second, third) = wrongPins(profile)
        open(profile)
        openSigningKeys()

        click(R.id.signing_keys_generate_key_button)
        // attempt is the 0-based index, so the count read after the first PIN is 1 and after the
        // second is 2.
        listOf(first, second).forEachIndexed { attempt, pin ->
            enterPin(pin)
            val incorrect = awaitDialog()
            // The message names the profile, "guessed", rather than the upload action that the
            // upload-option test shows.
            assertEquals("Wrong PIN entered for profile guessed", text(incorrect, R.id.incorrect_pin_text_view_message))
            assertEquals(attempt + 1, failedAttempts(profile))
            incorrect.press(R.id.incorrect_pin_button_ok)
        }
        enterPin(third)

        val alert = awaitDialog()
        assertEquals(
            "Your profile guessed was deleted after three incorrect PIN attempts.",
            text(alert, R.id.profile_deleted_after_brute_force_text_view_message)
        )
        assertTrue(io { db.profileDao().getAll() }.isEmpty())
        // Signing keys go together with the profile, so no key rows remain for its id.
        assertTrue(io { signingKeys().getsigningkeypair(profile.id) }.isEmpty())
    }

    @Test
    fun fetchesRolesAndRegistersForPush() {
        val profile = saveProfile("org-roles", "rae@roles.example", "roles")
        // Roles are added to the backend before opening, so the first fetch already returns them.
        backend.addRole("org-roles", "Admin")
        backend.addRole("org-roles", "Auditor")
        open(profile)

        runPinned(R.id.profile_details_option_fetch_roles, profile.pin)

        idleUntil { ShadowToast.getTextOfLatestToast() == "Roles Fetched" }
        // DEFAULT comes first, followed by the backend roles in the order they were added.
        assertEquals(listOf("DEFAULT", "Admin", "Auditor"), io { roles().getRoleName(profile.id) })
        val pushPath = "/api/v1/organizations/employees/push-notification-register"
        // Push registration is a separate request that happens after the roles fetch, so the test
        // waits for it instead of reading it straight away.
        idleUntil { backend.received(pushPath).any { it.headers("emp-id") == profile.empId } }
        val push = backend.received(pushPath).last { it.headers("emp-id") == profile.empId }
        // The token sent is the one FirebaseMessaging returns on this device.
        assertEquals(FirebaseMessaging.getInstance().token.result, push.getString("token"))
        assertEquals("rae@roles.example", push.getString("corporate_email"))

        // The same person registers again elsewhere: the backend refuses this device until that is verified.
        io { ProfileRegistrationApi(OkHttpAlneLioClient.INSTANCE).registerProfile("org-roles", PrimaryDataset("rae", "rae@roles.example", "", ""), "+44") }
        // This second fetch is refused by the backend, and the assertion below shows that the
        // roles stored earlier stay as they were.
        runPinned(R.id.profile_details_option_fetch_roles, profile.pin)
        idleUntil { ShadowToast.showedToast("Unknown employee") }
        assertEquals(listOf("DEFAULT", "Admin", "Auditor"), io { roles().getRoleName(profile.id) })
    }

    @Test
    fun generatesListsAndDeletesSigningKeys() {
        val profile = saveProfile("org-signing", "sam@signing.example", "signing")
        open(profile)
        openSigningKeys()
        // Before any key exists, the empty-list text has to be visible.
        idleUntil { view(R.id.signing_keys_no_signing_keys_text_view).visibility == View.VISIBLE }

        // Each generation goes through its own PIN entry, so two runs create two keys.
        repeat(2) { runPinned(R.id.signing_keys_generate_key_button, profile.pin) }

        assertEquals("Key Pair Generated Successfully", ShadowToast.getTextOfLatestToast())
        val keyIds = io { signingKeys().getsigningkeypair(profile.id) }.map { it.keyId }
        // Compared as sets because this check does not fix the order of the rows.
        assertEquals(keyIds.toSet(), rows(R.id.signing_keys_recycler_view).map { text(it, R.id.item_signing_key_card_text_view) }.toSet())
        assertEquals(2, backend.signingKeyFingerprints(profile.empId).size)
        val certifications = io { signingKeys().getsigningkeypair(profile.id) }
            .flatMap { PGPPublicKeyRing(it.publicKey, BcKeyFingerprintCalculator()).publicKey.signatures.asSequence().toList() }
        assertEquals(listOf(HashAlgorithmTags.SHA256, HashAlgorithmTags.SHA256), certifications.map { it.hashAlgorithm })

        val row = rows(R.id.signing_keys_recycler_view).first()
        val removedKeyId = text(row, R.id.item_signing_key_card_text_view)
        row.findViewById<View>(R.id.item_signing_key_card_delete_icon).performClick()
        // Deleting asks for confirmation first; button1 is the dialog's positive button.
        val confirm = awaitDialog() as AlertDialog
        assertEquals("Remove this signing key?", shadowOf(confirm).message)
        confirm.press(android.R.id.button1)
        // The PIN is asked for only after confirmation, and the delete runs once it is accepted.
        enterPin(profile.pin)
        awaitPinScreenClosed()

        // Here order matters: what remains in the database and the list rows must both equal the
        // original ids minus the removed one.
        assertEquals(keyIds - removedKeyId, io { signingKeys().getsigningkeypair(profile.id) }.map { it.keyId })
        assertEquals(keyIds - removedKeyId, rows(R.id.signing_keys_recycler_view).map { text(it, R.id.item_signing_key_card_text_view) })
        assertEquals(1, backend.signingKeyFingerprints(profile.empId).size)
    }

    @Test
    fun aSigningKeyTheBackendDidNotRemoveStaysOnTheDevice() {
        val profile = saveProfile("org-signing", "sid@signing.example", "kept")
        open(profile)
        openSigningKeys()
        runPinned(R.id.signing_keys_generate_key_button, profile.pin)
        val keyIds = io { signingKeys().getsigningkeypair(profile.id) }.map { it.keyId }

        // The same person registers again elsewhere: the backend refuses this device until that is verified.
        io { ProfileRegistrationApi(OkHttpAlneLioClient.INSTANCE).registerProfile("org-signing", PrimaryDataset("sid", "sid@signing.example", "", ""), "+44") }
        // With only one key, single() fails if the list shows anything other than that one row.
        rows(R.id.signing_keys_recycler_view).single().findViewById<View>(R.id.item_signing_key_card_delete_icon).performClick()
        (awaitDialog() as AlertDialog).press(android.R.id.button1)
        enterPin(profile.pin)
        awaitPinScreenClosed()

        // The refused removal shows "Unknown employee", and the key stays both on the device and
        // on the backend.
        idleUntil { ShadowToast.showedToast("Unknown employee") }
        assertEquals(keyIds, io { signingKeys().getsigningkeypair(profile.id) }.map { it.keyId })
        assertEquals(1, backend.signingKeyFingerprints(profile.empId).size)
    }

    @Test
    fun generatesListsAndSwitchesDesktopProfiles() {
        val profile = saveProfile("org-desktop", "dee@desktop.example", "desktop")
        open(profile)
        click(R.id.profile_details_option_temp_profile)
        // Wait until the temporaryProfile fragment has replaced the details screen and resumed.
        idleUntil { activity.supportFragmentManager.findFragmentByTag("temporaryProfile")?.isResumed == true }
        idleUntil { view(R.id.temporary_profile_no_temporary_profile_text_view).visibility == View.VISIBLE }

        // Each scan needs the PIN before the desktop profile is created, so every pair goes
        // through the pad.
        listOf("socket-1" to "desk-a", "socket-2" to "desk-b").forEach { (socket, host) ->
            scan(desktopCode(socket, host))
            enterPin(profile.pin)
            awaitPinScreenClosed()
        }

        // Relay requests are recorded in order, so their socket ids should match the order of the
        // scans.
        val relays = backend.received("/api/v2/employees/authvr5/relay").filter { it.headers("emp-id") == profile.empId }
        assertEquals(listOf("socket-1", "socket-2"), relays.map { it.getString("socket_id") })
        // The last relay carries exactly one dataset, whose data is a single string of fields
        // joined by semicolons.
        val datasets = relays.last().getJSONArray("datasets")
        assertEquals(1, datasets.length())
        assertEquals("desktop person;dee@desktop.example;me@home.example;+447700900123", datasets.getJSONObject(0).getString("data"))
        idleUntil { rows(R.id.temporary_profile_recycler_view).size == 2 }
        val listed = backend.desktopProfiles(profile.empId)
        // zip pairs list rows with the backend's profiles by position, so the list must keep the
        // backend's order.
        rows(R.id.temporary_profile_recycler_view).zip(listed).forEach { (row, desktop) ->
            assertEquals(desktop.getString("hostname"), text(row, R.id.temporary_profile_card_text_view))
            assertEquals("Created: ${localTime(desktop.getString("created_at"))}", text(row, R.id.temporary_profile_card_created_at_text_view))
            assertEquals("Expires: ${localTime(desktop.getString("deactivated_at"))}", text(row, R.id.temporary_profile_card_deactivate_at_text_view))
        }

        // The first toggle deactivates the profile (false) and the second activates it again
        // (true), which is why the last toast reads "Activated".
        listOf(false, true).forEach { active ->
            rows(R.id.temporary_profile_recycler_view).first().findViewById<View>(R.id.temporary_profile_toggle_button).performClick()
            enterPin(profile.pin)
            awaitPinScreenClosed()
            assertEquals(active, backend.desktopProfiles(profile.empId).first().getBoolean("is_active"))
        }
        assertEquals("Profile Activated Successfully.", ShadowToast.getTextOfLatestToast())

        // This has desktopCode's prefix but no Base64 JSON after it, so it is rejected and the
        // activity finishes.
        scan("7:not a desktop code")
        idleUntil { activity.isFinishing }
        assertEquals("Invalid login data", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun listsDesktopProfilesWhoseTimesHaveNoFraction() {
        val profile = saveProfile("org-whole-seconds", "wes@whole-seconds.example", "seconds")
        // Both times have whole seconds with no fractional part, which the card text must still
        // parse.
        backend.addDesktopProfile(profile.empId, "desk-w", "2025-03-01T09:30:00Z", "2025-03-02T09:30:00Z")
        open(profile)
        click(R.id.profile_details_option_temp_profile)
        idleUntil { activity.supportFragmentManager.findFragmentByTag("temporaryProfile")?.isResumed == true }

        idleUntil { rows(R.id.temporary_profile_recycler_view).size == 1 }
        val row = rows(R.id.temporary_profile_recycler_view).single()
        // localTime formats in the system zone, so an instant at 09:30:00Z shows as 09:30:00 only
        // when that zone is UTC.
        assertEquals("Created: ${localTime("2025-03-01T09:30:00Z")}", text(row, R.id.temporary_profile_card_created_at_text_view))
        assertEquals("Expires: ${localTime("2025-03-02T09:30:00Z")}", text(row, R.id.temporary_profile_card_deactivate_at_text_view))
    }

    @Test
    fun removesTheProfileAndItsRolesAfterConfirmation() {
        val profile = saveProfile("org-remove", "rob@remove.example", "removed")
        // Two role rows are stored directly so the test can show that removing the profile also
        // deletes them.
        io { listOf("DEFAULT", "Admin").forEach { roles().save(ProfileRoleDatabase.ProfileRole(0, profile.id, it, " ", " ")) } }
        open(profile)

        click(R.id.profile_details_option_remove_profile)
        // button2 is the negative button: cancelling leaves the single profile in place.
        awaitDialog().press(android.R.id.button2)
        assertEquals(1, io { db.profileDao().getAll() }.size)
        click(R.id.profile_details_option_remove_profile)
        val confirm = awaitDialog() as AlertDialog
        assertEquals("Remove this profile from this device?", shadowOf(confirm).message)
        confirm.press(android.R.id.button1)

        val removed = awaitDialog()
        assertEquals("Your profile removed has been removed from this device.", text(removed, R.id.profile_removed_text_view_message))
        assertTrue(io { db.profileDao().getAll() }.isEmpty())
        // The roles for the removed profile's id are gone as well.
        assertEquals(emptyList<String>(), io { roles().getRoleName(profile.id) })
        removed.press(R.id.profile_removed_button_ok)
        assertTrue(activity.isFinishing)
        assertEquals(ViewProfileActivity.RESULT_PROFILE_DELETED, shadowOf(activity).resultCode)
    }

    private fun open(profile: SavedProfile) {
        // getIntent carries the profile id; setup takes the activity through create, start and
        // resume before the fragment wait.
        activity = Robolectric.buildActivity(ViewProfileActivity::class.java, ViewProfileActivity.getIntent(context, profile.id))
            .setup().get()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("profileDetailsFragment")?.isResumed == true }
    }

    private fun view(id: Int): View = activity.findViewById(id)
    private fun click(id: Int) = view(id).performClick()
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * Reads text inside a list row or any other parent view rather than the activity.
     */
    private fun text(parent: View, id: Int) = parent.findViewById<TextView>(id).text.toString()
    private fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

    private fun awaitPinScreen() =
        idleUntil { activity.supportFragmentManager.findFragmentByTag("profilePinFragment")?.isResumed == true }

    /**
     * The wait comes first so that the clicks land on a pad that is shown; each character maps to
     * a PAD index by its distance from '0', so '7' clicks button 7, and a non-digit falls outside
     * the list's range.
     */
    private fun enterPin(digits: String) {
        awaitPinScreen()
        digits.forEach { click(PAD[it - '0']) }
        click(R.id.profile_pin_button_number_pad_authenticate)
    }

    /**
     * Closed means the fragment has been removed from the manager, not just hidden or paused.
     */
    private fun awaitPinScreenClosed() =
        idleUntil { activity.supportFragmentManager.findFragmentByTag("profilePinFragment") == null }

    /**
     * The complete path for an option that needs a PIN: open it, enter the PIN, wait for the pad
     * to go away.
     */
    private fun runPinned(option: Int, pin: String) {
        click(option)
        enterPin(pin)
        awaitPinScreenClosed()
    }

    /**
     * Returns the most recent dialog, and only once it is showing.
     */
    private fun awaitDialog(): Dialog {
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Waiting until the dialog closes keeps a later awaitDialog from picking up this same dialog
     * again.
     */
    private fun Dialog.press(button: Int) {
        findViewById<View>(button).performClick()
        idleUntil { !isShowing }
    }

    /**
     * Only child views that are attached are returned, which means the rows laid out, not every
     * adapter item.
     */
    private fun rows(id: Int) = activity.findViewById<RecyclerView>(id).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /**
     * The button starts a scanner for a result; the test takes that started intent and replies
     * with RESULT_OK and the code in SCAN_RESULT.
     */
    private fun scan(data: String) {
        click(R.id.temporary_profiles_generate_key_button)
        val scanner = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", data))
    }

    /**
     * Builds a JSON object with socket_id and device_hostname, Base64-encodes it without line
     * breaks and adds the "7:" prefix, for example for socket-1 and desk-a.
     */
    private fun desktopCode(socket: String, host: String) = "7:" + Base64.encodeToString(
        JSONObject().put("socket_id", socket).put("device_hostname", host).toString().toByteArray(), Base64.NO_WRAP
    )

    /**
     * Formats with the same pattern as the cards' text and in the system default zone, so the
     * assertions hold whatever the zone is.
     */
    private fun localTime(utc: String) =
        DateTimeFormatter.ofPattern("dd/MM/yyyy, HH:mm:ss").withZone(ZoneId.systemDefault()).format(Instant.parse(utc))

    /**
     * Runs the suspend read on Dispatchers.IO and blocks the test thread until its result is
     * ready.
     */
    private fun <T> io(read: suspend () -> T) = runBlocking(Dispatchers.IO) { read() }

    /**
     * Reads the count stored under this profile's id in the failed-PIN datastore.
     */
    private fun failedAttempts(profile: SavedProfile) = runBlocking {
        FailedPinAttemptsDatastore(DataStoreModule.failedPinAttemptsDataStore(context)).getFailedAttemptCount(profile.id)
    }

    /** PINs that fail to decrypt the profile's primary dataset: AES/ECB padding lets about one wrong key in 255 through. */
    private fun wrongPins(profile: SavedProfile) = io {
        // For each PIN from 0000 to 9999, a key is derived with the profile's salt, and the PIN is
        // kept if decrypting the primary dataset fails. The sequence is lazy, so decryption stops
        // after the third failure, and a caller destructuring three values fails if fewer are
        // found.
        val salt = ProfileDatabaseAdapter(db.profileDao()).getProfileOrganizationIdAndSalt(profile.id).salt
        val primaryDataset = DatasetDatabaseAdapter(db.datasetDao()).getPrimaryDatasetData(profile.id)
        val keys = DefaultProfileEncryptionKeyProvider(AndroidSecureIdProvider(context))
        (0..9999).asSequence().map { "%04d".format(it) }
            .filter { runCatching { ProfileDataEncryptionService().decrypt(keys.get(it, salt), primaryDataset) }.isFailure }
            .take(3).toList()
    }

    /**
     * A new adapter is built over the DAO on each call; it holds no state between calls.
     */
    private fun keyPairs() = ProfileKeyPairDatabaseAdapter(db.profileKeyPairDao())
    private fun roles() = ProfileRoleDatabaseAdapter(db.profileroleDao())
    private fun openSigningKeys() {
        click(R.id.profile_details_option_signing_keys)
        idleUntil { activity.supportFragmentManager.findFragmentByTag("signingKeys")?.isResumed == true }
    }

    private fun signingKeys() = SigningKeyPairDatabaseAdapter(db.signingKeyPairDao())
    /**
     * Recorded requests keep their headers in a nested JSON object; optString does not throw when
     * a header is missing.
     */
    private fun JSONObject.headers(name: String) = getJSONObject("headers").optString(name)

    private companion object {
        // Indexed by digit, so PAD[3] is the button for 3.
        val PAD = listOf(
            R.id.profile_pin_button_number_pad_0, R.id.profile_pin_button_number_pad_1, R.id.profile_pin_button_number_pad_2,
            R.id.profile_pin_button_number_pad_3, R.id.profile_pin_button_number_pad_4, R.id.profile_pin_button_number_pad_5,
            R.id.profile_pin_button_number_pad_6, R.id.profile_pin_button_number_pad_7, R.id.profile_pin_button_number_pad_8,
            R.id.profile_pin_button_number_pad_9
        )
    }
}
