/*
 * Runs a login or code-signing flow from a token that arrives in one of four ways: as the path of
 * a VIEW deep link, as text on the clipboard, as a scanned QR code, or as typed data. Every source
 * ends in parseLoginToken. That method parses the text in a coroutine on lifecycleScope and swaps
 * in the online, offline or code-signing fragment that matches the token type. Those fragments
 * report back through the two result listener interfaces, and the activity turns each outcome into
 * one of its RESULT_ codes and finishes. A PIN limit first shows the profile-deleted alert and
 * finishes only once that alert is dismissed. Security checks run at creation, restart and resume.
 */
package io.alnelio.android.core.swiftlogin

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.zxing.integration.android.IntentIntegrator
import io.alnelio.android.core.R
import io.alnelio.android.core.common.SecurityUtils
import io.alnelio.android.core.common.domain.DeleteProfile
import io.alnelio.android.core.common.domain.DeleteProfileImpl
import io.alnelio.android.core.common.domain.adapter.OrganizationDetailDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileDatabaseAdapter
import io.alnelio.android.core.common.domain.adapter.ProfileRoleDatabaseAdapter
import io.alnelio.android.core.common.ui.ProfileDeletedAfterBruteForceAlert
import io.alnelio.android.core.storage.db.AlneLioDatabase
import io.alnelio.android.core.swiftlogin.domain.DefaultSwiftLoginDataParser
import io.alnelio.android.core.swiftlogin.domain.ParseSwiftLoginData
import io.alnelio.android.core.swiftlogin.domain.SwiftLoginToken
import io.alnelio.android.core.swiftlogin.ui.SelectSwiftLoginModeDialogFragment
import io.alnelio.android.core.swiftlogin.ui.SwiftManualLoginFragment
import io.alnelio.android.core.swiftlogin.ui.codesigning.CodeSigningFragment
import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginUiToken
import io.alnelio.android.core.swiftlogin.ui.offlinelogin.SwiftOfflineLoginFragment
import io.alnelio.android.core.swiftlogin.ui.onlinelogin.SwiftOnlineLoginFragment
import kotlinx.coroutines.launch

/**
 * Implements the three listener interfaces so the hosted fragments and the alert call straight
 * back into this activity. Callers build the launch intent with getIntent and read one of the
 * RESULT_ codes below.
 */
class SwiftLoginActivity : AppCompatActivity(),
    SwiftLoginResultListener,
    CodeSigningResultListener,
    ProfileDeletedAfterBruteForceAlert.ProfileDeletedAfterBruteForceAlertListener {

    /**
     * Assigned in setUpChildViews, which onCreate calls before any flow starts. showProgress and
     * hideProgress would throw if they ran before that assignment.
     */
    private lateinit var progressBar: ProgressBar
    /**
     * Created on first use only, then called as a function object inside the coroutine in
     * parseLoginToken.
     */
    private val parseSwiftLoginData: ParseSwiftLoginData by lazy { DefaultSwiftLoginDataParser() }

    companion object {
        /**
         * Each screen has its own tag in supportFragmentManager. Every navigate method replaces
         * the same container, so a new screen swaps out whichever one is showing.
         */
        private const val TAG_SWIFT_MANUAL_LOGIN_FRAGMENT =
            "swiftManualLoginFragment"
        private const val TAG_SWIFT_ONLINE_LOGIN_FRAGMENT =
            "swiftOnlineLoginFragment"
        private const val TAG_SWIFT_OFFLINE_LOGIN_FRAGMENT =
            "swiftOfflineLoginFragment"
        private const val TAG_CODE_SIGNING_FRAGMENT =
            "codeSigningFragment"
        private const val TAG_PROFILE_DELETED_DIALOG_FRAGMENT =
            "profileDeletedAfterBruteForceAlert"
        /**
         * Values passed to setResult before finish, so a caller can tell success, failure,
         * cancellation and profile deletion apart.
         */
        const val RESULT_FAILED = 350
        const val RESULT_CANCELLED = 351
        const val RESULT_PROFILE_DELETED = 352
        const val RESULT_SUCCESS = 353
        const val REQUEST_CODE = 300
        private const val TAG_SWIFT_LOGIN_OPTIONS_DIALOG_FRAGMENT = "swiftLoginOptionsDialogFragment"

        /**
         * Copies the parsed token field by field into the UI token type that the fragment's
         * newInstance takes. The three overloads are chosen by the static type of the argument at
         * each navigate call.
         */
        private fun toUiToken(
            token: SwiftLoginToken.SwiftOnlineLoginToken
        ): SwiftLoginUiToken.SwiftOnlineLoginUiToken {
            return SwiftLoginUiToken.SwiftOnlineLoginUiToken(
                token.organizationPublicId,
                token.authenticationId,
                token.requiredDatasetsIds,
                token.trustLevel,
                token.totalScore,
                token.version,
                token.machineIdHash,
                token.requiredApproleIds
            )
        }

        private fun toUiToken(
            token: SwiftLoginToken.SwiftOfflineLoginToken
        ): SwiftLoginUiToken.SwiftOfflineLoginUiToken {
            return SwiftLoginUiToken.SwiftOfflineLoginUiToken(
                token.organizationId,
                token.challenge,
                token.ephemeralPublicKey,
                token.requestID,
                token.requireddatasetID,
                token.rolePublicId
            )
        }

        private fun toUiToken(
            token: SwiftLoginToken.CodeSigningToken
        ): SwiftLoginUiToken.CodeSigningUiToken {
            return SwiftLoginUiToken.CodeSigningUiToken(token.commitObject, token.socketId, token.keyId)
        }

        /**
         * Builds a DeleteProfile from three adapters, each wrapping one DAO of the shared database
         * instance.
         */
        private fun getDeleteProfile(context: Context): DeleteProfile {
            val database = AlneLioDatabase.getInstance(context)
            return DeleteProfileImpl(
                ProfileDatabaseAdapter(database.profileDao()),
                OrganizationDetailDatabaseAdapter(database.organizationDetailDao()),
                ProfileRoleDatabaseAdapter(database.profileroleDao())
            )
        }

        /**
         * Plain explicit intent with no action or data. With it, isLaunchedViaDeepLink is false,
         * so onCreate takes the clipboard path.
         */
        @JvmStatic
        fun getIntent(context: Context): Intent {
            return Intent(context, SwiftLoginActivity::class.java)
        }
    }

    /**
     * The launch intent decides the flow: an ACTION_VIEW intent carries the token in its URI path,
     * anything else tries the clipboard and then lets the user scan a QR code or type the data.
     * A recreated activity starts no flow: its fragments and a pending scan result are restored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_swift_login)
        setUpChildViews()
        setUpFragmentResultListeners()
        // The fragment manager restores the current screen on recreation. Starting a flow here as
        // well would parse the token a second time and replace the restored screen.
        if (savedInstanceState != null) return
        if (isLaunchedViaDeepLink()) {
            handleDeepLinkIntent(intent)
        } else {
            // Posting to the view runs manuallogin after onCreate returns. On Android 10 and later
            // only the app with window focus can read the clipboard, and that focus may not exist
            // yet inside onCreate.
            progressBar.post {
                manuallogin()
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        // The checks repeat each time the activity returns to the foreground, not only at
        // creation.
        SecurityUtils.performSecurityChecks(this)
    }

    override fun onResume() {
        super.onResume()

        SecurityUtils.performSecurityChecks(this)
    }

    /**
     * A new VIEW intent starts a fresh parse in the existing activity, and any other intent ends
     * it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (isDeepLinkIntent(intent)) {
            handleDeepLinkIntent(intent)
        } else {
            finish()
        }
    }

    /**
     * On RESULT_OK the scanned text goes on to onQRCodeScanned. Cancelling the scanner finishes
     * without calling setResult, so the caller receives Activity.RESULT_CANCELED rather than
     * RESULT_CANCELLED.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            IntentIntegrator.REQUEST_CODE -> when (resultCode) {
                Activity.RESULT_OK -> {
                    // contents is null when the scanner returned no text, and onQRCodeScanned
                    // treats that as a failed scan.
                    val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
                    onQRCodeScanned(result.contents)
                }

                Activity.RESULT_CANCELED -> {
                    finish()
                }
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Success and Failed finish at once. PinAttemptsLimitReached leaves the activity open until
     * the alert calls onProfileDeletedAfterBruteForceAlertDismissed.
     */
    override fun onSwiftLoginResult(result: SwiftLoginResultListener.SwiftLoginResult) {
        if (result == SwiftLoginResultListener.SwiftLoginResult.Success) {
            setResult(RESULT_SUCCESS)
            finish()
        } else if (result == SwiftLoginResultListener.SwiftLoginResult.Failed) {
            setResult(RESULT_FAILED)
            finish()
        } else if (result == SwiftLoginResultListener.SwiftLoginResult.Cancelled) {
            cancelSwiftLogin()
        } else if (result is SwiftLoginResultListener.SwiftLoginResult.PinAttemptsLimitReached) {
            showProfileDeletedAfterBruteForceAlert(result.profileName)
        }
    }

    /**
     * Uses the same mapping as onSwiftLoginResult, except that cancellation sets RESULT_CANCELLED
     * inline instead of calling cancelSwiftLogin.
     */
    override fun onCodeSigningResult(result: CodeSigningResultListener.CodeSigningResult) {
        if (result == CodeSigningResultListener.CodeSigningResult.Success) {
            setResult(RESULT_SUCCESS)
            finish()
        } else if (result == CodeSigningResultListener.CodeSigningResult.Failed) {
            setResult(RESULT_FAILED)
            finish()
        } else if (result == CodeSigningResultListener.CodeSigningResult.Cancelled) {
            setResult(RESULT_CANCELLED)
            finish()
        } else if (result is CodeSigningResultListener.CodeSigningResult.PinAttemptsLimitReached) {
            showProfileDeletedAfterBruteForceAlert(result.profileName)
        }
    }

    override fun onProfileDeletedAfterBruteForceAlertDismissed() {
        setResult(RESULT_PROFILE_DELETED)
        finish()
    }

    private fun setUpChildViews() {
        progressBar = findViewById(R.id.swift_login_progress_bar)
        // Runs during onCreate, before any token is read from a link, the clipboard or the
        // scanner.
        SecurityUtils.performSecurityChecks(this)
    }

    private fun manuallogin() {
        val fromClipBoard = getFromClipBoard()
        // Example: clipboard text "a:xyz" has ':' at index 1 and is parsed as an on-device token.
        // Text such as "ab", or any single character, opens the mode dialog instead.
        if (fromClipBoard != null && fromClipBoard.length > 1) {
            if (getFromClipBoard()?.get(1) == ':') {
                // The string is captured before the clipboard is cleared, so the clear below does
                // not change what is parsed.
                parseLoginToken(getFromClipBoard().toString(), "onDevice")
                // Clearing the clipboard stops the same token from being picked up again on the
                // next launch. The empty text then fails the length check and goes to the choice
                // of scanning or typing.
                setDataToClipBoard("")
                return
            }
        }
        SelectSwiftLoginModeDialogFragment.newInstance()
            .show(supportFragmentManager, TAG_SWIFT_LOGIN_OPTIONS_DIALOG_FRAGMENT)
    }

    /**
     * The chosen mode opens the scanner or the typing screen; data typed there is parsed as a
     * scanned code is. Cancelling either ends the activity.
     */
    private fun setUpFragmentResultListeners() {
        supportFragmentManager.setFragmentResultListener(
            SelectSwiftLoginModeDialogFragment.REQUEST_KEY_SWIFT_LOGIN_MODE, this
        ) { _, result ->
            when (result.getParcelable<SelectSwiftLoginModeDialogFragment.SwiftLoginMode>(
                SelectSwiftLoginModeDialogFragment.RESULT_KEY_SWIFT_LOGIN_MODE
            )) {
                SelectSwiftLoginModeDialogFragment.SwiftLoginMode.QR_SCAN -> openQRCodeScanner()
                SelectSwiftLoginModeDialogFragment.SwiftLoginMode.MANUAL -> navigateToManualLogin()
                // null means the dialog sent no mode, and the activity finishes without setting a
                // result.
                null -> finish()
            }
        }
        supportFragmentManager.setFragmentResultListener(
            SwiftManualLoginFragment.REQUEST_KEY_SWIFT_LOGIN_DATA, this
        ) { _, result ->
            result.getString(SwiftManualLoginFragment.RESULT_KEY_SWIFT_LOGIN_DATA)
                ?.let { onQRCodeScanned(it) } ?: finish()
        }
    }

    /**
     * Reads only the first item of the primary clip. It returns null when there is no clip, or
     * when that item holds no text, such as an item carrying only a URI.
     */
    fun getFromClipBoard(): String? {
        val clipboard =
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
        val item: ClipData.Item? = clipboard.primaryClip?.getItemAt(0)
        return item?.text?.toString()
    }

    /**
     * Replaces the whole primary clip. Callers in this class pass empty text to clear a token that
     * has been used or rejected.
     */
    fun setDataToClipBoard(data: String) {
        val clipboard =
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
        val clipData: ClipData = ClipData.newPlainText("text", data)
        clipboard.setPrimaryClip(clipData)
    }

    /**
     * The ZXing integrator starts the scanner for a result, which comes back to onActivityResult
     * under IntentIntegrator.REQUEST_CODE. Scanning is limited to QR codes, camera id 0, with no
     * beep and no saved barcode image.
     */
    private fun openQRCodeScanner() {
        val qrCodeScanIntegrator = IntentIntegrator(this)
        qrCodeScanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
        qrCodeScanIntegrator.setCameraId(0)
        qrCodeScanIntegrator.setBeepEnabled(false)
        qrCodeScanIntegrator.setBarcodeImageEnabled(false)
        qrCodeScanIntegrator.initiateScan()
    }

    /**
     * loginStart holds "onDevice" or "crossDevice", depending on where the token came from, and is
     * handed to the fragment. Only the online flow receives it.
     */
    private fun navigateToOnlineLogin(
        swiftOnlineLoginToken: SwiftLoginToken.SwiftOnlineLoginToken, loginStart: String
    ) {
        val transaction = supportFragmentManager.beginTransaction()
        val newFragment = SwiftOnlineLoginFragment.newInstance(
            toUiToken(
                swiftOnlineLoginToken
            ),
            loginStart
        )
        transaction.replace(
            R.id.swift_login_fragment_container_view,
            newFragment,
            TAG_SWIFT_ONLINE_LOGIN_FRAGMENT
        )
        // commit is asynchronous, so the new fragment is attached after this method returns, not
        // during it.
        transaction.setReorderingAllowed(true)
        transaction.commit()
    }

    private fun navigateToOfflineLogin(swiftofflineLoginToken: SwiftLoginToken.SwiftOfflineLoginToken) {
        val transaction = supportFragmentManager.beginTransaction()
        val newFragment = SwiftOfflineLoginFragment.newInstance(
            toUiToken(
                swiftofflineLoginToken
            )
        )
        transaction.replace(
            R.id.swift_login_fragment_container_view,
            newFragment,
            TAG_SWIFT_OFFLINE_LOGIN_FRAGMENT
        )
        transaction.setReorderingAllowed(true)
        transaction.commit()
    }

    private fun navigateToManualLogin() {
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.swift_login_fragment_container_view,
                SwiftManualLoginFragment.newInstance(),
                TAG_SWIFT_MANUAL_LOGIN_FRAGMENT
            )
            .setReorderingAllowed(true)
            .commit()
    }

    private fun navigateToCodeSigning(codeSigningToken: SwiftLoginToken.CodeSigningToken) {
        val transaction = supportFragmentManager.beginTransaction()
        val newFragment = CodeSigningFragment.newInstance(toUiToken(codeSigningToken))
        transaction.replace(
            R.id.swift_login_fragment_container_view,
            newFragment,
            TAG_CODE_SIGNING_FRAGMENT
        )
        transaction.setReorderingAllowed(true)
        transaction.commit()
    }

    /**
     * The alert reports its dismissal to onProfileDeletedAfterBruteForceAlertDismissed, the only
     * place RESULT_PROFILE_DELETED is set.
     */
    private fun showProfileDeletedAfterBruteForceAlert(profileName: String) {
        ProfileDeletedAfterBruteForceAlert.newInstance(profileName)
            .show(supportFragmentManager, TAG_PROFILE_DELETED_DIALOG_FRAGMENT)
    }

    /**
     * The progress bar stays visible only while the parser runs. Any other token subtype, and any
     * result other than Success or InvalidData, leaves the current screen unchanged.
     */
    private fun parseLoginToken(data: String, loginflowStart: String) {
        lifecycleScope.launch {
            showProgress()
            val result =
                parseSwiftLoginData(ParseSwiftLoginData.ParseSwiftLoginDataRequest(data))
            hideProgress()
            if (result is ParseSwiftLoginData.ParseSwiftLoginDataResult.Success) {
                val swiftLoginToken = result.swiftLoginToken
                if (swiftLoginToken is SwiftLoginToken.SwiftOfflineLoginToken) {
                    navigateToOfflineLogin(swiftLoginToken)
                } else if (swiftLoginToken is SwiftLoginToken.SwiftOnlineLoginToken) {
                    navigateToOnlineLogin(swiftLoginToken, loginflowStart)
                } else if (swiftLoginToken is SwiftLoginToken.CodeSigningToken) {
                    navigateToCodeSigning(swiftLoginToken)
                }
            } else if (result is ParseSwiftLoginData.ParseSwiftLoginDataResult.InvalidData) {
                onInvalidDataFound(result.data)
            }
        }
    }

    /**
     * Data typed on the manual screen also arrives here, so it is tagged "crossDevice" just like a
     * scan.
     */
    private fun onQRCodeScanned(scannedData: String?) {
        if (scannedData != null) {
            parseLoginToken(scannedData, "crossDevice")
        } else {
            showToast("Cannot scan the QR code")
            finish()
        }
    }

    /**
     * Clears the clipboard so the rejected text is not read again at the next clipboard launch,
     * then finishes without setting a result.
     */
    private fun onInvalidDataFound(data: String) {
        showToast("Invalid login data")
        setDataToClipBoard("")
        finish()
    }

    private fun showToast(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    private fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    private fun cancelSwiftLogin() {
        setResult(RESULT_CANCELLED)
        finish()
    }

    private fun isLaunchedViaDeepLink(): Boolean {
        return isDeepLinkIntent(intent)
    }

    /**
     * Only the action is checked here. The URI itself is checked later in handleDeepLinkIntent.
     */
    private fun isDeepLinkIntent(intent: Intent?): Boolean {
        return intent != null && intent.action == Intent.ACTION_VIEW
    }

    /**
     * Opaque URIs such as mailto: are not hierarchical, so they are rejected in the same way as a
     * missing URI.
     */
    private fun handleDeepLinkIntent(deepLinkIntent: Intent) {
        val uri: Uri? = deepLinkIntent.data
        if (uri != null && uri.isHierarchical) {
            val deepLinkPath = validateDeepLinkData(uri.path)
            if (deepLinkPath != null) {
                parseLoginToken(deepLinkPath, "onDevice")
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    /**
     * Example: path "/abc " gives "abc", and "/a/b" keeps its inner slash and gives "a/b". A null
     * path, "", "abc" without the leading slash, and "/ " all return null.
     */
    private fun validateDeepLinkData(path: String?): String? {
        if (path.isNullOrBlank() || !path.startsWith("/")) return null
        val data = path.substring(1).trim()
        if (data.isBlank()) return null
        return data
    }
}
