/*
 * Drives SwiftLoginActivity end to end under Robolectric. Each test seeds profiles and the fake
 * backend, then starts the activity from a plain intent, a deep link, the clipboard or typed text.
 * It clicks through the dialogs and the PIN pad, waits for the activity to finish, and checks the
 * result code, the last toast and the JSON bodies the backend recorded. Login data is a type
 * digit, a colon and Base64 parts joined by dots, built by the companion helpers. Every wait goes
 * through await, which pumps the main looper with real sleeps so work on other threads can
 * progress.
 */
package io.alnelio.android.core.swiftlogin

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import io.alnelio.android.core.AppTest
import io.alnelio.android.core.R
import io.alnelio.android.core.SavedProfile
import io.alnelio.android.core.backend
import io.alnelio.android.core.common.domain.DeleteProfile
import io.alnelio.android.core.common.domain.DeleteProfileImpl
import io.alnelio.android.core.common.domain.adapter.AndroidSecureIdProvider
import io.alnelio.android.core.common.domain.adapter.DatasetDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.DefaultProfileEncryptionKeyProvider
import io.alnelio.android.core.common.domain.adapter.OrganizationDetailDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileDataEncryptionService
import io.alnelio.android.core.common.domain.adapter.ProfileDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileKeyPairDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileRoleDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.SigningKeyPairDatabaseAdapter
import io.alnelio.android.core.common.ui.ProfileDeletedAfterBruteForceAlert
import io.alnelio.android.core.context
import io.alnelio.android.core.cryptography.SHA256withECDSA
import io.alnelio.android.core.cryptography.Secp256k1ECKeyPairGenerator
import io.alnelio.android.core.cryptography.SigningKeyPairGenerator
import io.alnelio.android.core.cryptography.sha256HexString
import io.alnelio.android.core.network.okhttp.OkHttpAlneLioClient
import io.alnelio.android.core.profilepin.IncorrectPinAlertDialogFragment
import io.alnelio.android.core.profilepin.ProfilePinFragment
import io.alnelio.android.core.saveProfile
import io.alnelio.android.core.storage.db.AlneLioDatabase
import io.alnelio.android.core.swiftlogin.ui.SelectSwiftLoginModeDialogFragment
import io.alnelio.android.core.swiftlogin.ui.common.SelectSwiftLoginProfileDialogFragment
import io.alnelio.android.core.swiftlogin.ui.common.SelectSwiftLoginRoleDialogFragment
import io.alnelio.android.core.swiftlogin.ui.offlinelogin.OfflineLoginCodeDialogFragment
import io.alnelio.android.core.swiftlogin.ui.onlinelogin.LoginRequestSentBottomSheet
import io.alnelio.android.core.viewprofile.adapter.DefaultProfilePublicKeyUploader
import io.alnelio.android.core.viewprofile.adapter.DefaultRolesDownloader
import io.alnelio.android.core.viewprofile.adapter.DefaultSigningPublicKeyUploader
import io.alnelio.android.core.viewprofile.domain.DownloadRoles
import io.alnelio.android.core.viewprofile.domain.DownloadRolesImpl
import io.alnelio.android.core.viewprofile.domain.GenerateSigningKeyPair
import io.alnelio.android.core.viewprofile.domain.GenerateSigningKeyPairImpl
import io.alnelio.android.core.viewprofile.domain.UploadProfilePublicKey
import io.alnelio.android.core.viewprofile.domain.UploadProfilePublicKeyImpl
import io.alnelio.android.core.viewprofile.domain.UploadSigningPublicKeyImpl
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.bouncycastle.bcpg.ArmoredInputStream
import org.bouncycastle.jce.interfaces.ECPublicKey
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SwiftLoginActivityTest : AppTest() {

    @Test
    fun onlineLoginFromAScannedCodeWithAChosenRole() {
        // Beta belongs to another organization, and the code names alpha's organization, so the
        // test expects no profile picker to appear (checked below).
        val alpha = saveProfile("org-online", "alpha@org.example", "alpha")
        saveProfile("org-elsewhere", "beta@elsewhere.example", "beta")
        backend.addRole(alpha.organizationId, "Admin")
        backend.addRole(alpha.organizationId, "Auditor")
        // Each role row from the backend carries the role's public id at index 1, which is sent
        // back as role_public_id; the clipboard test also uses its private key hex at index 2.
        val (admin, auditor) = backend.roles(alpha.organizationId).map { it[1] }
        // Roles are downloaded into the local database before launch so that the role dialog can
        // list them.
        downloadRoles(alpha)
        // The ruqo object doubles as the request key: its JSON text is what allowRoles registers
        // and what the completion body carries as qr_id.
        val ruqo = JSONObject().put("trust_level", "high").put("total_score", "92").put("version", "3")
            .put("machine_id_hash", "hash-from-login-server")
        backend.allowRoles(ruqo.toString(), admin, auditor)
        val activity = launch(SwiftLoginActivity.getIntent(context))

        chooseMode(activity, R.id.select_swift_login_mode_button_scan_qr)
        // nextStartedActivity is the scanner intent that the scan button launched; answering it
        // with RESULT_OK and a SCAN_RESULT extra hands the online code to the activity.
        shadowOf(activity).receiveResult(
            shadowOf(activity).nextStartedActivity, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", onlineCode(alpha, ruqo))
        )
        val roles = dialogView<SelectSwiftLoginRoleDialogFragment>(activity)
        // DEFAULT comes first, followed by the downloaded roles in the order they were added.
        assertEquals(listOf("DEFAULT", "Admin", "Auditor"), roles.texts())
        assertNull(activity.findFragment<SelectSwiftLoginProfileDialogFragment>())
        roles.clickText("Auditor")
        enterPin(activity, alpha.pin)
        assertTrue("Login request sent successfully" in dialogView<LoginRequestSentBottomSheet>(activity).texts())
        // Once the activity is finishing, the main looper is idled again so the bottom sheet's
        // dismissal runs before the check that it is gone.
        await { activity.isFinishing }
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(activity.findFragment<LoginRequestSentBottomSheet>())
        assertEquals(SwiftLoginActivity.RESULT_SUCCESS, shadowOf(activity).resultCode)
        // The single call with the qr_id filter requires exactly one completion body for this ruqo
        // text.
        val sent = backend.received("/api/v1/swift/complete").single { it.getString("qr_id") == ruqo.toString() }
        assertEquals(auditor, sent.getString("role_public_id"))
        assertEquals("hash-from-login-server", sent.getJSONObject("ruqo").getString("machine_id_hash"))
        // The ruqo fields are not posted flat: trust_level is expected under ruqo.health_status,
        // while machine_id_hash stays at the top of ruqo.
        assertEquals("high", sent.getJSONObject("ruqo").getJSONObject("health_status").getString("trust_level"))
        // The primary dataset must be posted as the same plain text that primaryData builds.
        assertEquals(primaryData(alpha), sent.getJSONArray("datasets").getJSONObject(0).getString("data"))
        assertEquals("crossDevice", sent.getJSONObject("headers").getString("authentication-mode"))
        assertEquals(alpha.empId, sent.getJSONObject("headers").getString("emp-id"))
    }

    @Test
    fun anOnlineLoginKeepsItsPlaceWhenTheScreenIsRecreated() {
        val alpha = saveProfile("org-recreated", "alpha@org.example", "alpha")
        backend.addRole(alpha.organizationId, "Admin")
        val admin = backend.roles(alpha.organizationId).single()[1]
        downloadRoles(alpha)
        // A distinct version value gives this test's ruqo text, and so its qr_id, a value the
        // other tests do not use.
        val ruqo = JSONObject().put("trust_level", "").put("total_score", "").put("version", "recreated").put("machine_id_hash", "")
        backend.allowRoles(ruqo.toString(), admin)
        val controller = Robolectric.buildActivity(SwiftLoginActivity::class.java, SwiftLoginActivity.getIntent(context)).setup()
        chooseMode(controller.get(), R.id.select_swift_login_mode_button_scan_qr)
        shadowOf(controller.get()).receiveResult(
            shadowOf(controller.get()).nextStartedActivity, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", onlineCode(alpha, ruqo))
        )

        dialogView<SelectSwiftLoginRoleDialogFragment>(controller.get()).clickText("Admin")
        enterPin(controller.get(), alpha.pin)
        // Waiting for the bottom sheet first means the request is already under way when the
        // activity is recreated; the recreated activity must show the sheet again and still finish
        // with success.
        dialogView<LoginRequestSentBottomSheet>(controller.get())
        controller.recreate()
        assertTrue("Login request sent successfully" in dialogView<LoginRequestSentBottomSheet>(controller.get()).texts())
        await { controller.get().isFinishing }

        // Recreation must not restart the flow at mode selection.
        assertNull(controller.get().findFragment<SelectSwiftLoginModeDialogFragment>())
        assertEquals(SwiftLoginActivity.RESULT_SUCCESS, shadowOf(controller.get()).resultCode)
        val sent = backend.received("/api/v1/swift/complete").single { it.getString("qr_id") == ruqo.toString() }
        assertEquals(admin, sent.getString("role_public_id"))
    }

    @Test
    fun theProfileListSurvivesTheScreenBeingRecreated() {
        val (_, beta) = twoProfilesWithUploadedKeys()
        // Two profiles in ORG make the profile picker appear, and the challenge is encrypted to
        // beta's uploaded public key.
        val controller = Robolectric.buildActivity(
            SwiftLoginActivity::class.java, deepLink("2:" + b64(ORG) + "." + challenge("602214", profileKey(beta)))
        ).setup()

        dialogView<SelectSwiftLoginProfileDialogFragment>(controller.get())
        // Recreating while the picker is open must bring back a picker that still lists the
        // profiles and accepts a click.
        controller.recreate()
        dialogView<SelectSwiftLoginProfileDialogFragment>(controller.get()).clickText("beta")
        enterPin(controller.get(), beta.pin)
        // The offline code dialog shows the decrypted challenge, which is the digits passed to
        // challenge().
        assertEquals("602214", readCodeAndConfirm(controller.get()))
        await { controller.get().isFinishing }

        assertEquals(SwiftLoginActivity.RESULT_SUCCESS, shadowOf(controller.get()).resultCode)
    }

    @Test
    fun offlineLoginFromADeepLinkWithTheChosenProfile() {
        val (_, beta) = twoProfilesWithUploadedKeys()
        // A type 2 code is the Base64 organization id followed by the challenge, delivered through
        // a VIEW intent carrying the link.
        val activity = launch(deepLink("2:" + b64(ORG) + "." + challenge("493817", profileKey(beta))))

        dialogView<SelectSwiftLoginProfileDialogFragment>(activity).clickText("beta")
        enterPin(activity, beta.pin)
        assertEquals("493817", readCodeAndConfirm(activity))
        await { activity.isFinishing }

        assertEquals(SwiftLoginActivity.RESULT_SUCCESS, shadowOf(activity).resultCode)
    }

    @Test
    fun hybridChallengeForAnotherProfileIsRefusedAndNothingIsPosted() {
        val (alpha, beta) = twoProfilesWithUploadedKeys()
        // Type 4 adds a Base64 request id and a dataset id after the challenge; here the challenge
        // is for beta, while the request names alpha's primary dataset and alpha is chosen below.
        val code = "4:" + b64(ORG) + "." + challenge("493817", profileKey(beta)) + "." + b64("request-7") + "." +
            b64(primaryDatasetId(alpha))
        val activity = launch(deepLink(code))

        dialogView<SelectSwiftLoginProfileDialogFragment>(activity).clickText("alpha")
        enterPin(activity, alpha.pin)
        await { activity.isFinishing }

        // The expected outcome is RESULT_FAILED, a toast asking for the correct profile, and no
        // windows-complete body with request-7.
        assertEquals(SwiftLoginActivity.RESULT_FAILED, shadowOf(activity).resultCode)
        assertEquals("Please use the correct profile for login", ShadowToast.getTextOfLatestToast())
        assertTrue(backend.received("/api/v1/swift/windows-complete").none { it.getString("request_id") == "request-7" })
    }

    @Test
    fun hybridLoginFromTheClipboardWithTheRoleTheCodeNames() {
        val alpha = saveProfile("org-roles", "alpha@org.example", "alpha")
        uploadPublicKey(alpha)
        backend.addRole(alpha.organizationId, "Admin")
        backend.addRole(alpha.organizationId, "Auditor")
        val auditor = backend.roles(alpha.organizationId)[1]
        downloadRoles(alpha)
        // Type 6 adds the role public id after the hybrid fields, and its challenge is encrypted
        // to the Auditor role's key, built from the private hex at index 2, rather than to a
        // profile key.
        val code = "6:" + b64(alpha.organizationId) + "." + challenge("271828", roleKey(auditor[2])) + "." + b64("request-42") + "." +
            b64(primaryDatasetId(alpha)) + "." + b64(auditor[1])
        // Only the clipboard carries the code: the activity gets a plain intent, and the test goes
        // straight to the PIN pad without choosing a mode or a profile.
        clipboard.setPrimaryClip(ClipData.newPlainText("", code))
        val activity = launch(SwiftLoginActivity.getIntent(context))

        enterPin(activity, alpha.pin)
        assertEquals("271828", readCodeAndConfirm(activity))
        await { activity.isFinishing }

        assertEquals(SwiftLoginActivity.RESULT_SUCCESS, shadowOf(activity).resultCode)
        // Using the code replaces the clip with empty text.
        assertEquals("", clipboard.primaryClip?.getItemAt(0)?.text.toString())
        val sent = backend.received("/api/v1/swift/windows-complete").single { it.getString("request_id") == "request-42" }
        // The role sent is the one named in the code, not one picked in a dialog.
        assertEquals(auditor[1], sent.getString("role_public_id"))
        assertEquals(primaryData(alpha), sent.getJSONArray("datasets").getJSONObject(0).getString("data"))
    }

    @Test
    fun hybridLoginAskingForTheEmployeeNumberDatasetWhoseDataTheDeviceDoesNotKeep() {
        val alpha = saveProfile(ORG, "alpha@org.example", "alpha").also { uploadPublicKey(it) }
        // The Text dataset's public id is read straight from the current schema with raw SQL.
        val employeeNumberId = io {
            db.openHelper.readableDatabase.query("SELECT publicId FROM datasets WHERE profile_id = ? AND type = 'Text'", arrayOf<Any>(alpha.id))
                .use { it.moveToFirst(); it.getString(0) }
        }
        val activity = launch(deepLink("4:" + b64(ORG) + "." + challenge("314159", profileKey(alpha)) + "." + b64("request-8") + "." + b64(employeeNumberId)))

        enterPin(activity, alpha.pin)
        assertEquals("314159", readCodeAndConfirm(activity))
        await { activity.isFinishing }

        assertEquals(SwiftLoginActivity.RESULT_SUCCESS, shadowOf(activity).resultCode)
        // The request names only that dataset, and the login still succeeds while posting an empty
        // datasets array.
        assertEquals(0, backend.received("/api/v1/swift/windows-complete").single { it.getString("request_id") == "request-8" }.getJSONArray("datasets").length())
    }

    @Test
    fun codeSigningFromTypedDataWithTheNamedKey() {
        val alpha = saveProfile(ORG, "alpha@org.example", "alpha")
        // Two signing keys exist and the code names the second, so the activity has to select the
        // key by id instead of taking the first one.
        generateSigningKey(alpha)
        val keyId = generateSigningKey(alpha)
        val activity = launch(SwiftLoginActivity.getIntent(context))

        type(activity, signingCode(keyId))
        enterPin(activity, alpha.pin)
        assertTrue("Commit Signed Successfully" in dialogView<LoginRequestSentBottomSheet>(activity).texts())
        await { activity.isFinishing }

        assertEquals(SwiftLoginActivity.RESULT_SUCCESS, shadowOf(activity).resultCode)
        val sent = backend.received("/api/v1/organizations/employees/relay_signature").single { it.getString("socket_id") == "socket-9" }
        // The relayed signature is an ASCII-armored OpenPGP signature; its key id, printed in the
        // same unpadded lowercase hex that generateSigningKey returns, must equal the named key.
        val signature = (JcaPGPObjectFactory(ArmoredInputStream(sent.getString("signature").byteInputStream()))
            .nextObject() as PGPSignatureList)[0]
        assertEquals(keyId, java.lang.Long.toHexString(signature.keyID))
    }

    @Test
    fun codeSigningWithAnUnknownKeyFails() {
        // This test creates no profile or key, so the key id matches nothing.
        val activity = launch(deepLink(signingCode("123456789abcdef")))

        await { activity.isFinishing }

        assertEquals(SwiftLoginActivity.RESULT_FAILED, shadowOf(activity).resultCode)
        assertEquals("Key Id Does Not Match", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun codeSigningWithTheKeyOfARemovedProfileFails() {
        val alpha = saveProfile(ORG, "alpha@org.example", "alpha")
        val keyId = generateSigningKey(alpha)
        // The profile is deleted through DeleteProfileImpl before launch, and the test expects its
        // signing key id to fail afterwards.
        runBlocking {
            DeleteProfileImpl(
                ProfileDatabaseAdapter(db.profileDao()), OrganizationDetailDatabaseAdapter(db.organizationDetailDao()),
                ProfileRoleDatabaseAdapter(db.profileroleDao())
            )(DeleteProfile.DeleteProfileRequest(alpha.id))
        }
        val activity = launch(deepLink(signingCode(keyId)))

        await { activity.isFinishing }

        assertEquals(SwiftLoginActivity.RESULT_FAILED, shadowOf(activity).resultCode)
    }

    @Test
    fun typedDataOfAnUnknownTypeIsRefused() {
        val activity = launch(SwiftLoginActivity.getIntent(context))

        // Type 9 is not one of the types the tests build, and the test expects RESULT_CANCELED
        // here rather than RESULT_FAILED.
        type(activity, "9:" + b64("{}"))
        await { activity.isFinishing }

        assertEquals("Invalid login data", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun aDeepLinkArrivingLaterIsParsed() {
        val controller = Robolectric.buildActivity(SwiftLoginActivity::class.java, SwiftLoginActivity.getIntent(context)).setup()
        // Waiting for the mode dialog ensures the first intent has been handled before the deep
        // link arrives through onNewIntent.
        find<SelectSwiftLoginModeDialogFragment>(controller.get())

        // Type 5 carries the organization, a challenge for a role key and a role id; the key comes
        // from 32 bytes of 0x01, and this test saves no profile.
        controller.newIntent(deepLink("5:" + b64(ORG) + "." + challenge("1", roleKey("01".repeat(32))) + "." + b64("role-1")))
        await { controller.get().isFinishing }

        assertEquals("No eligible profile found", ShadowToast.getTextOfLatestToast())
        assertEquals(SwiftLoginActivity.RESULT_FAILED, shadowOf(controller.get()).resultCode)
    }

    @Test
    fun threeWrongPinsDeleteTheProfileAndEndWithProfileDeleted() {
        val alpha = saveProfile(ORG, "alpha@org.example", "alpha")
        val ruqo = JSONObject().put("trust_level", "").put("total_score", "").put("version", "").put("machine_id_hash", "")
        val activity = launch(deepLink(onlineCode(alpha, ruqo)))

        // Each of the first two wrong PINs raises the incorrect-PIN alert, and the loop waits for
        // that alert to close before the next attempt.
        repeat(2) {
            enterPin(activity, "0000")
            dialogView<IncorrectPinAlertDialogFragment>(activity).findViewById<View>(R.id.incorrect_pin_button_ok).performClick()
            await { activity.findFragment<IncorrectPinAlertDialogFragment>() == null }
        }
        // The third wrong PIN shows the profile-deleted alert; OK ends the activity with
        // RESULT_PROFILE_DELETED, the profile table is empty, and no completion is posted.
        enterPin(activity, "0000")
        dialogView<ProfileDeletedAfterBruteForceAlert>(activity)
            .findViewById<View>(R.id.profile_deleted_after_brute_force_button_ok).performClick()

        assertEquals(SwiftLoginActivity.RESULT_PROFILE_DELETED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        assertTrue(io { db.profileDao().getAll() }.isEmpty())
        assertTrue(backend.received("/api/v1/swift/complete").none { it.getString("qr_id") == ruqo.toString() })
    }

    private companion object {
        /**
         * Most tests share this organization, so saving two profiles in it makes the profile
         * picker appear.
         */
        const val ORG = "org-swift"
        /**
         * Key generation and ECDH name this provider explicitly, so secp256k1 comes from
         * BouncyCastle whatever providers are registered.
         */
        val bc = BouncyCastleProvider()
        /**
         * These are getters, not stored values, so each use fetches the current database instance
         * and clipboard service from context.
         */
        val db get() = AlneLioDatabase.getInstance(context)
        val clipboard get() = context.getSystemService(ClipboardManager::class.java)

        fun b64(text: String) = b64(text.toByteArray())
        /**
         * Standard Base64 alphabet with padding.
         */
        fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        /**
         * setup() takes the activity through create, start and resume before it is returned.
         */
        fun launch(intent: Intent): SwiftLoginActivity =
            Robolectric.buildActivity(SwiftLoginActivity::class.java, intent).setup().get()

        /**
         * The login code is the URI path after the host.
         */
        fun deepLink(code: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://swift.alnelio.example/$code"))

        /**
         * Polls done until it returns true and fails with "Timed out waiting" after 90 s
         * (90_000_000_000 ns). Each round advances the paused main looper by 50 ms, running due
         * tasks, then sleeps 10 ms of real time so IO threads and HTTP calls can progress.
         */
        fun await(done: () -> Boolean) {
            val deadline = System.nanoTime() + 90_000_000_000
            while (!done()) {
                check(System.nanoTime() < deadline) { "Timed out waiting" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
            }
        }

        /**
         * Lists fragments depth-first, each parent before its children, including fragments held
         * in child fragment managers.
         */
        fun FragmentManager.all(): List<Fragment> = fragments.flatMap { listOf(it) + it.childFragmentManager.all() }

        /**
         * Casts to SwiftLoginActivity, so the helpers built on it only work with that activity; it
         * returns the first match or null.
         */
        inline fun <reified T : Fragment> Activity.findFragment(): T? =
            (this as SwiftLoginActivity).supportFragmentManager.all().filterIsInstance<T>().firstOrNull()

        /**
         * Waits until the fragment exists and has created its view, then returns it.
         */
        inline fun <reified T : Fragment> find(activity: Activity): T {
            await { activity.findFragment<T>()?.view != null }
            return activity.findFragment<T>()!!
        }

        /**
         * Waits until the fragment's dialog is showing, then forces a measure and layout at
         * exactly 1000 by 2000 pixels so the tree has bounds before texts are read or views
         * clicked.
         */
        inline fun <reified T : DialogFragment> dialogView(activity: Activity): View {
            await { activity.findFragment<T>()?.dialog?.isShowing == true }
            return find<T>(activity).requireView().apply {
                measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
                layout(0, 0, 1000, 2000)
            }
        }

        /**
         * Collects TextViews depth-first, including buttons because they extend TextView; other
         * leaf views add nothing.
         */
        fun View.textViews(): List<TextView> = when (this) {
            is TextView -> listOf(this)
            is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).textViews() }
            else -> emptyList()
        }

        fun View.texts() = textViews().map { it.text.toString() }

        /**
         * Finds the first TextView whose text matches exactly, then climbs to the nearest ancestor
         * with a click listener, so clicking a label inside a list row clicks the row; first()
         * throws if no text matches.
         */
        fun View.clickText(text: String) {
            var view: View = textViews().first { it.text.toString() == text }
            while (!view.hasOnClickListeners()) view = view.parent as View
            view.performClick()
        }

        fun chooseMode(activity: Activity, button: Int) =
            find<SelectSwiftLoginModeDialogFragment>(activity).requireView().findViewById<View>(button).performClick()

        /**
         * Switches to manual entry, waits for the text field, enters the login data and confirms.
         */
        fun type(activity: Activity, loginData: String) {
            chooseMode(activity, R.id.select_swift_login_mode_button_manual)
            await { activity.findViewById<View>(R.id.swift_manual_login_edit_text_login_data) != null }
            activity.findViewById<EditText>(R.id.swift_manual_login_edit_text_login_data).setText(loginData)
            activity.findViewById<View>(R.id.swift_manual_login_button_confirm).performClick()
        }

        /**
         * Clicks OK first and reads the code afterwards, from the view captured before the click.
         */
        fun readCodeAndConfirm(activity: Activity): String {
            val dialog = dialogView<OfflineLoginCodeDialogFragment>(activity)
            dialog.findViewById<View>(R.id.offline_login_code_button_ok).performClick()
            return dialog.findViewById<TextView>(R.id.offline_login_code_text_view_code).text.toString()
        }

        /**
         * Waits until the PIN pad is on screen, taps one button per digit, then taps authenticate.
         */
        fun enterPin(activity: Activity, pin: String) {
            await { activity.findFragment<ProfilePinFragment>()?.view?.isShown == true }
            val pad = activity.findFragment<ProfilePinFragment>()!!.requireView()
            val digits = listOf(
                R.id.profile_pin_button_number_pad_0, R.id.profile_pin_button_number_pad_1, R.id.profile_pin_button_number_pad_2,
                R.id.profile_pin_button_number_pad_3, R.id.profile_pin_button_number_pad_4, R.id.profile_pin_button_number_pad_5,
                R.id.profile_pin_button_number_pad_6, R.id.profile_pin_button_number_pad_7, R.id.profile_pin_button_number_pad_8,
                R.id.profile_pin_button_number_pad_9
            )
            // digitToInt maps '5' to index 5 of the button list and throws for any non-digit
            // character.
            pin.forEach { pad.findViewById<View>(digits[it.digitToInt()]).performClick() }
            pad.findViewById<View>(R.id.profile_pin_button_number_pad_authenticate).performClick()
        }

        /**
         * Blocks the caller while read runs on the IO dispatcher, keeping database work off the
         * main thread.
         */
        fun <T> io(read: () -> T): T = runBlocking(Dispatchers.IO) { read() }

        /**
         * single() requires getProfileDatasetDataByProfileId to return exactly one dataset for the
         * profile; its public id is the dataset id used in login codes.
         */
        fun primaryDatasetId(profile: SavedProfile) = io { db.datasetDao().getProfileDatasetDataByProfileId(profile.id).single().publicId }

        fun primaryData(profile: SavedProfile) =
            "${profile.name} person;${profile.name}@org.example;me@home.example;+447700900123"

        /**
         * A type 1 code is JSON with org_id set to the first 10 hex characters of the SHA-256 of
         * the organization id, the primary dataset id in datasets, and the ruqo object under the
         * empty key.
         */
        fun onlineCode(profile: SavedProfile, ruqo: JSONObject) = "1:" + b64(
            JSONObject().put("org_id", sha256HexString(profile.organizationId).take(10))
                .put("datasets", JSONArray().put(primaryDatasetId(profile))).put("", ruqo).toString()
        )

        /**
         * A type 3 code holds the commit text to sign, the socket id the relay body is matched by,
         * and the signing key id.
         */
        fun signingCode(keyId: String) = "3:" + b64(
            JSONObject().put("commit_object", "tree 4b825dc\nauthor Alpha <alpha@org.example>\n\nFix").put("socket_id", "socket-9")
                .put("key_id", keyId).toString()
        )

        /**
         * Both profiles are in ORG so the picker shows, and beta gets PIN 5678; both upload their
         * public keys, which profileKey later fetches from the backend.
         */
        fun twoProfilesWithUploadedKeys(): List<SavedProfile> =
            listOf(saveProfile(ORG, "alpha@org.example", "alpha"), saveProfile(ORG, "beta@org.example", "beta", pin = "5678"))
                .onEach { uploadPublicKey(it) }

        /**
         * Decodes the backend's Base64 X.509 key for the employee into an EC public key.
         */
        fun profileKey(profile: SavedProfile): PublicKey = KeyFactory.getInstance("EC", bc)
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(backend.publicKey(profile.empId))))

        /**
         * Parses the hex in pairs, so "0aff" gives 0x0a and 0xff, and toInt(16).toByte() turns
         * "ff" (255) into -1 while keeping the bits; the key pair derived from those bytes
         * supplies the public key.
         */
        fun roleKey(privateKeyHex: String): PublicKey =
            Secp256k1ECKeyPairGenerator().generate(privateKeyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()).publicKey

        /** The login server's ECIES challenge as BouncyCastleECIES decrypts it: "<b64 cipher text>.<b64 ephemeral point>". */
        fun challenge(loginCode: String, recipient: PublicKey): String {
            // A fresh secp256k1 ephemeral key pair is made on every call, so two challenges for
            // the same code differ.
            val ephemeral = KeyPairGenerator.getInstance("EC", bc).apply { initialize(ECGenParameterSpec("secp256k1")) }.generateKeyPair()
            // ECDH between the ephemeral private key and the recipient's public key yields a
            // secret that the recipient's private key can reproduce from the ephemeral public
            // point.
            val secret = KeyAgreement.getInstance("ECDH", bc).apply { init(ephemeral.private); doPhase(recipient, true) }.generateSecret()
            val aes = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
                // The AES-128 key is the first 16 bytes of the SHA-512 of the shared secret, and
                // the IV is a fixed 16-byte ASCII string; the decrypting side must use both.
                init(
                    Cipher.ENCRYPT_MODE, SecretKeySpec(MessageDigest.getInstance("SHA-512").digest(secret).copyOf(16), "AES"),
                    IvParameterSpec("0123456789012345".toByteArray())
                )
            }
            // The ephemeral public point is appended in compressed form, 33 bytes for secp256k1,
            // so the recipient can redo the ECDH.
            return b64(aes.doFinal(loginCode.toByteArray())) + "." + b64((ephemeral.public as ECPublicKey).q.getEncoded(true))
        }

        /**
         * A new provider is built on each access from the device's secure id, and it is passed to
         * every domain call below together with the profile PIN.
         */
        private val keyProvider get() = DefaultProfileEncryptionKeyProvider(AndroidSecureIdProvider(context))

        /**
         * Uploads the profile's public key to the backend.
         */
        fun uploadPublicKey(profile: SavedProfile) = runBlocking {
            val result = UploadProfilePublicKeyImpl(
                ProfileDatabaseAdapter(db.profileDao()), DatasetDatabaseAdapter(db.datasetDao()),
                ProfileKeyPairDatabaseAdapter(db.profileKeyPairDao()), ProfileDataEncryptionService(), SHA256withECDSA(),
                DefaultProfilePublicKeyUploader(OkHttpAlneLioClient.INSTANCE), keyProvider
            )(UploadProfilePublicKey.UploadProfilePublicKeyRequest(profile.id, profile.pin))
            // check fails the test setup with the actual result in its message when the result is
            // not Success.
            check(result is UploadProfilePublicKey.UploadProfilePublicKeyResult.Success) { result }
        }

        /**
         * Fetches the organization's roles through the backend and stores them for the profile,
         * failing the same way unless the result is Success.
         */
        fun downloadRoles(profile: SavedProfile) = runBlocking {
            val result = DownloadRolesImpl(
                ProfileDatabaseAdapter(db.profileDao()), ProfileDataEncryptionService(),
                DefaultRolesDownloader(OkHttpAlneLioClient.INSTANCE), ProfileRoleDatabaseAdapter(db.profileroleDao()), keyProvider
            )(DownloadRoles.DownloadRolesRequest(profile.id, profile.pin))
            check(result is DownloadRoles.DownloadRolesResult.Success) { result }
        }

        /**
         * Generates a signing key pair, uploads its public key, and returns its PGP key id in
         * unpadded lowercase hex, the form that signingCode and the signature check use.
         */
        fun generateSigningKey(profile: SavedProfile): String = runBlocking {
            val result = GenerateSigningKeyPairImpl(
                ProfileDatabaseAdapter(db.profileDao()), ProfileDataEncryptionService(), SigningKeyPairGenerator(),
                SigningKeyPairDatabaseAdapter(db.signingKeyPairDao()), keyProvider,
                UploadSigningPublicKeyImpl(
                    ProfileDatabaseAdapter(db.profileDao()), ProfileDataEncryptionService(),
                    DefaultSigningPublicKeyUploader(OkHttpAlneLioClient.INSTANCE), keyProvider
                ),
                DatasetDatabaseAdapter(db.datasetDao())
            )(GenerateSigningKeyPair.SigningKeyPairGenerationRequest(profile.id, profile.pin))
            check(result is GenerateSigningKeyPair.SigningKeyPairGenerationResult.Success) { result }
            // After check, result is smart-cast to Success, which makes keyPair reachable.
            java.lang.Long.toHexString(result.keyPair.publicKey.keyID)
        }
    }
}
