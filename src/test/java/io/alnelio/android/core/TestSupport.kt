/*
 * Shared test support: a test backend on port 443, the application context, a looper-driven wait,
 * and a helper that builds a saved profile through the app's own registration, verification and
 * save classes. AppTest prepares each test's device state before it runs and afterwards clears the
 * singletons of the database, the failed-PIN store and Firebase by reflection. Because those
 * singletons are cleared, the next test reopens them on its own files. saveProfile needs the
 * backend running, which setUpDevice ensures.
 */
package io.alnelio.android.core

import android.os.Looper
import android.provider.Settings
import backend.SignInBackend
import com.google.firebase.FirebaseApp
import io.alnelio.android.core.addprofile.adapter.ProfileRegistrationApi
import io.alnelio.android.core.addprofile.domain.RegisterProfile.RegisterProfileResult
import io.alnelio.android.core.addprofile.domain.RegisterProfileImpl
import io.alnelio.android.core.addprofile.domain.SaveProfile.SaveProfileResult
import io.alnelio.android.core.addprofile.domain.SaveProfileImpl
import io.alnelio.android.core.addprofile.domain.VerifyRegistration.VerifyRegistrationResult
import io.alnelio.android.core.addprofile.domain.VerifyRegistrationImpl
import io.alnelio.android.core.common.domain.adapter.AndroidSecureIdProvider
import io.alnelio.android.core.common.domain.adapter.DatasetDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.DefaultProfileEncryptionKeyProvider
import io.alnelio.android.core.common.domain.adapter.OrganizationDetailDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileDataEncryptionService
import io.alnelio.android.core.common.domain.adapter.ProfileDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileKeyPairDatabaseAdapter
import io.alnelio.android.core.common.domain.dto.OSMCode
import io.alnelio.android.core.common.domain.dto.PrimaryDataset
import io.alnelio.android.core.cryptography.Secp256k1ECKeyPairGenerator
import io.alnelio.android.core.network.okhttp.OkHttpAlneLioClient
import io.alnelio.android.core.storage.datastore.DataStoreModule
import io.alnelio.android.core.storage.db.AlneLioDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The backend stand-in, started once in the test JVM on the port the app's URLs use. */
val backend: SignInBackend get() = SignInBackend.start(443)

/**
 * A getter, so each use reads the current test's application.
 */
val context get() = RuntimeEnvironment.getApplication()

/**
 * Runs the main looper until [done] holds: the app's background work posts its results there.
 */
fun idleUntil(timeoutSeconds: Long = 60, done: () -> Boolean) {
    // The timeout is in nanoseconds: 60 seconds gives a deadline 60,000,000,000 ns ahead.
    val deadline = System.nanoTime() + timeoutSeconds * 1_000_000_000
    while (!done()) {
        // done is tested before each round, so a condition that already holds returns without
        // idling; the deadline is checked before every idle, including the first.
        check(System.nanoTime() < deadline) { "Timed out waiting" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Carries what later steps need: the database id, the backend's employee id, the organization, the
 * name and the PIN.
 */
data class SavedProfile(val id: Long, val empId: String, val organizationId: String, val name: String, val pin: String)

/**
 * Registers, verifies and saves a profile with the stand-in through the app's own classes, as the
 * add-profile screens join them.
 */
fun saveProfile(
    organizationId: String,
    corporateEmail: String,
    name: String,
    pin: String = "1234",
    fullName: String = name.replaceFirstChar { it.uppercase() } + " Person",
): SavedProfile = runBlocking {
    val db = AlneLioDatabase.getInstance(context)
    val api = ProfileRegistrationApi(OkHttpAlneLioClient.INSTANCE)
    val primaryDataset = PrimaryDataset(fullName, corporateEmail, "me@home.example", "+447700900123")
    // Each step's result is cast to its Success type, so any other result fails the test with a
    // ClassCastException at that step.
    val registered = RegisterProfileImpl(api, ProfileDatabaseAdapter(db.profileDao()))(
        organizationId, primaryDataset, "+44"
    ) as RegisterProfileResult.Success
    val empId = registered.ongoingProfileRegistration.userId
    // The SMS and e-mail codes come from the backend for this employee id, standing in for what a
    // user would read.
    val (smsCode, mailCode) = backend.osmCodes(empId)
    val verified = VerifyRegistrationImpl(api)(
        registered.ongoingProfileRegistration, OSMCode(registered.onscreenCode, smsCode, mailCode)
    ) as VerifyRegistrationResult.Success
    // Wired as the add-profile screens wire it, so a key derived from ANDROID_ID is the one
    // setUpDevice sets.
    val saved = SaveProfileImpl(
        ProfileDatabaseAdapter(db.profileDao()),
        DatasetDatabaseAdapter(db.datasetDao()),
        OrganizationDetailDatabaseAdapter(db.organizationDetailDao()),
        ProfileDataEncryptionService(),
        DefaultProfileEncryptionKeyProvider(AndroidSecureIdProvider(context)),
        Secp256k1ECKeyPairGenerator(),
        ProfileKeyPairDatabaseAdapter(db.profileKeyPairDao())
    )(name, pin, verified.ongoingProfileRegistration) as SaveProfileResult.Success
    SavedProfile(saved.profileId, empId, organizationId, name, pin)
}

/**
 * Starts the backend stand-in and gives each test a device of its own: an ANDROID_ID, Firebase, and
 * the app's database and failed-PIN store opened afresh in the test's own files.
 */
abstract class AppTest {

    @Before
    fun setUpDevice() {
        // Reading the property starts the backend before any test code sends a request.
        backend
        // Firebase starts with the app's process on a device
        FirebaseApp.initializeApp(context)
        // A fixed ANDROID_ID makes the id-derived profile key the same in every test.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5a1e0c3d9b7f2e41")
    }

    @After
    fun forgetAppSingletons() {
        (resetStatic(AlneLioDatabase::class.java, "instance") as AlneLioDatabase?)?.close()
        resetStatic(DataStoreModule::class.java, "failedPinAttemptsDataStore")
        resetStatic(FirebaseApp::class.java, "instance")
    }

    /**
     * The field must be a static field declared by that class under exactly that name, or
     * getDeclaredField throws; it returns the old value and leaves null behind.
     */
    private fun resetStatic(owner: Class<*>, name: String): Any? =
        owner.getDeclaredField(name).run {
            isAccessible = true
            get(null).also { set(null, null) }
        }
}
