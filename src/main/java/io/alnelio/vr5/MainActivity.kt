/*
 * Serves as the home screen. On creation it runs security checks, may ask for notification access,
 * routes ACTION_VIEW deep links into profile registration, and copies any "login_data" extra to
 * the clipboard. A lazily built MainViewModel drives the screen through LiveData observers that
 * toggle the progress bar, show toasts and swap the fragment container between the no-profile and
 * all-profiles fragments. The add, view and swift-login screens are started for a result, and
 * onActivityResult reloads profiles whenever one of them reports a change. When the window gains
 * focus after a notification tap, the clipboard is read and swift login may start.
 */
package io.alnelio.vr5

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import io.alnelio.android.core.AlneLio
import io.alnelio.android.core.addprofile.AddProfileActivity
import io.alnelio.android.core.addprofile.AddProfileMode
import io.alnelio.android.core.common.SecurityUtils
import io.alnelio.android.core.common.util.EventObserver
import io.alnelio.android.core.swiftlogin.SwiftLoginActivity
import io.alnelio.android.core.viewprofile.ViewProfileActivity

class MainActivity : AppCompatActivity() {

    /**
     * Holds the "NotificationTapped" extra from the launching intent; onWindowFocusChanged
     * compares it to "True" and then clears it so the check fires once.
     */
    var notificationTapped:String="";
    companion object {

        private const val TAG_ALL_PROFILES_FRAGMENT = "allProfilesFragment"
        private const val TAG_NO_PROFILE_FRAGMENT = "noProfileFragment"

        /**
         * Builds an explicit intent so other screens can open this activity.
         */
        fun getIntent(context: Context) = Intent(context, MainActivity::class.java)

        /**
         * Each call wraps a new AlneLio around the application context, so the ViewModel's
         * dependency holds no reference to the activity.
         */
        private fun getViewModelFactory(context: Context): MainViewModel.Factory {
            val alneLio = AlneLio(context.applicationContext)
            return MainViewModel.Factory(alneLio)
        }
    }

    /**
     * Assigned in setUpViews; the loading observer writes to it, so setUpViews must run before
     * setUpObservers.
     */
    private lateinit var progressIndicator: ProgressBar

    /**
     * Lazy so the ViewModel is fetched on first use; ViewModelProvider returns the same instance
     * across configuration changes and calls the factory only when none exists yet.
     */
    private val viewModel: MainViewModel by lazy {
        ViewModelProvider(this, getViewModelFactory(this))[MainViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Views are bound before observers are registered because the loading observer touches
        // progressIndicator.
        setUpViews()
        setUpObservers()
        securityChecks()
        // The prompt appears only when notifications are off for the app and the user has not
        // ticked "don't ask again".
        if (!areNotificationsEnabled(applicationContext)){
            if (shouldShowNotificationPermissionDialog(this)) {
                showNotificationPermissionDialog(this)
            }
        }
        // ACTION_VIEW launches go to deep-link handling, which either opens profile registration
        // or finishes this activity.
        if (isLaunchedViaDeepLink()) {
            handleDeepLinkIntent(intent)
        }
        FirebaseApp.initializeApp(this)
        getToken()
        val bundle:Bundle? = intent.extras
        // Calling toString on a missing extra gives the text "null", which never equals "True", so
        // an absent extra means no notification handling.
        notificationTapped = bundle?.getString("NotificationTapped").toString()
        // A non-empty "login_data" extra is placed on the clipboard, where manuallogin later reads
        // it.
        if (intent.extras != null && !(bundle?.getString("login_data")).isNullOrEmpty()){
            val hostLink:String? = bundle?.getString("login_data")
            setDataToClipBoard(hostLink.toString());
        }
        // Extras are cleared once read, so later reads of this intent no longer see them.
        intent.replaceExtras(Bundle())


    }
    /**
     * The dialog starts with a short message and a "read more" link. Tapping the link replaces it
     * with a full message whose "click here to learn more" phrase is a clickable span that opens
     * notification settings. Both buttons save the "don't ask again" choice when the box is
     * ticked, and only Enable opens settings. Back presses and outside taps cannot dismiss the
     * dialog.
     */
    private fun showNotificationPermissionDialog(activity: Activity) {
        // Skipped when the activity is finishing, so no dialog is attached to a window that is
        // going away.
        if (!activity.isFinishing) {
            val inflater = activity.layoutInflater
            val dialogView = inflater.inflate(R.layout.dailog_notification_permission, null)
            val cbDontAskAgain = dialogView.findViewById<CheckBox>(R.id.cbDontAskAgain)
            val messageView = dialogView.findViewById<TextView>(R.id.enable_notification_Message)
            val readMoreView = dialogView.findViewById<TextView>(R.id.enable_notification_ReadMore)
            val fullMessageView = dialogView.findViewById<TextView>(R.id.enable_notification_FullMessage)
            readMoreView.setOnClickListener {
                val fullMessage = "Enable notifications for a better experience with on-device authentication, click here to learn more."
                fullMessageView.setText(fullMessage)
                fullMessageView.visibility = View.VISIBLE
                readMoreView.visibility = View.GONE
                messageView.visibility= View.GONE
                val spannableString = SpannableString(fullMessage)
                // In this message the phrase begins at index 76 and is 24 characters long, so the
                // span covers 76 until 100 and leaves the final period outside it.
                val startIndex = fullMessage.indexOf("click here to learn more")
                val endIndex = startIndex + "click here to learn more".length

                val clickableSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        requestNotificationPermission(activity)
                    }
                }
                spannableString.setSpan(clickableSpan, startIndex, endIndex, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
                fullMessageView.setText(spannableString)
                // LinkMovementMethod routes taps on the text to the ClickableSpan; without it the
                // span does not react.
                fullMessageView.movementMethod = LinkMovementMethod.getInstance()
            }
            val context: Context = activity
            val dialog = AlertDialog.Builder(context)
                .setTitle("Enable Notifications")
                .setView(dialogView)
                .setPositiveButton("Enable") { _, _ ->
                    if (cbDontAskAgain.isChecked) {
                        saveDontAskAgainPreference(activity, true)
                    }
                    requestNotificationPermission(activity)
                }
                .setCancelable(false)
                .setNegativeButton("Cancel") { _, _ ->
                    if (cbDontAskAgain.isChecked) {
                        saveDontAskAgainPreference(activity, true)
                    }
                }
                .create()

            dialog.show()

            // Dialog buttons exist only after show(), so the recoloring has to come after that
            // call.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.pid_cyan))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.pid_cyan))
        }
    }

    /**
     * getPreferences uses a file private to this activity; a missing key defaults to false, so the
     * dialog is allowed on first run.
     */
    private fun shouldShowNotificationPermissionDialog(activity: Activity): Boolean {
        val preferences = activity.getPreferences(Context.MODE_PRIVATE)
        val dontAskAgain = preferences.getBoolean("DONT_ASK_AGAIN", false)
        return !dontAskAgain
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory value at once, so a check made
     * right afterwards already sees it.
     */
    private fun saveDontAskAgainPreference(activity: Activity, dontAskAgain: Boolean) {
        val preferences = activity.getPreferences(Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putBoolean("DONT_ASK_AGAIN", dontAskAgain)
        editor.apply()
    }
    /**
     * Reflects only the app-wide notification switch; individual channel settings are not
     * consulted.
     */
    fun areNotificationsEnabled(context: Context): Boolean {
        val notificationManager = NotificationManagerCompat.from(context)
        return notificationManager.areNotificationsEnabled()
    }

    /**
     * Opens the system notification settings page for this package; FLAG_ACTIVITY_NEW_TASK lets it
     * start from any context, not only an activity.
     */
    fun requestNotificationPermission(context: Context) {
        val intent = Intent().apply {
            action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                putExtra(Settings.EXTRA_CHANNEL_ID, context.applicationInfo.uid)
            }
        }
        context.startActivity(intent)
    }


    private fun isLaunchedViaDeepLink(): Boolean {
        return isDeepLinkIntent(intent)
    }

    /**
     * Only the action is checked here; whether the data is usable is decided in
     * handleDeepLinkIntent.
     */
    private fun isDeepLinkIntent(intent: Intent?): Boolean {
        return intent != null && intent.action == Intent.ACTION_VIEW
    }

    /**
     * A non-hierarchical URI or an unusable path ends the activity instead of showing home; a
     * valid path opens AddProfileActivity in DEEP_LINK mode with the extracted text.
     */
    private fun handleDeepLinkIntent(intent: Intent) {
        val deepLink = intent.data

        if (deepLink != null && deepLink.isHierarchical) {
            val data = validateDeepLinkData(deepLink.path)
            if (data != null) startAddProfileActivity(AddProfileMode.DEEP_LINK, data)
            else finish()
        } else {
            finish()
        }
    }

    /**
     * For example, "/ abc " yields "abc". A path "abc" without a leading slash yields null, "/"
     * trims to blank and yields null, and a null path stays null.
     */
    private fun validateDeepLinkData(path: String?): String? {
        // Extract the path
        val data = path?.takeIf { it.isNotBlank() }?.takeIf { it.startsWith('/') }?.substring(1)?.trim()
        return data.takeIf { !it.isNullOrBlank() }
    }
    /**
     * On Android 10 and later, clipboard reads return data only to the app that has input focus,
     * which holds here when hasFocus is true.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            if(notificationTapped == "True"){
                // Handled once: later focus gains (back from swift login) leave home as it is
                notificationTapped = ""
                manuallogin()
            }
        }
    }

    /**
     * Returns the text of the first clip item. With an empty clipboard or an item without text,
     * the chain is null and toString yields "null".
     */
    fun getFromClipBoard(): String {
        try {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            return clipboard.primaryClip?.getItemAt(0)?.text.toString();
        }
        catch (e: Error){
            return "";
        }
    }

    /**
     * Fetches the messaging registration token asynchronously; the listener reads the result only
     * when the task succeeds.
     */
    private fun getToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(
            OnCompleteListener { task ->
                if (task.isSuccessful) {
                    val token = task.result
                }
            }
        )
    }


    /**
     * Delegates to SecurityUtils with this activity; it runs in both onCreate and onRestart.
     */
    fun securityChecks() {
        SecurityUtils.performSecurityChecks(this)
    }
    /**
     * Starts swift login only when the clipboard text has a colon as its second character. For
     * example, "a:xyz" passes, while "ab:c" and "null" (second character 'u') do not.
     */
    private fun manuallogin() {// reads login data from the clipboard
        var link = getFromClipBoard()
        if (link.length >1) {
            if (link.get(1)==':'){
                startSwiftLoginActivity()
            }
        }
    }

    /**
     * The layout is inflated again on restart, so views are rebound, observers are registered
     * against the new views and security checks run again.
     */
    override fun onRestart() {
        super.onRestart();
        setContentView(R.layout.activity_main)
        setUpViews()
        setUpObservers()
        securityChecks()

    }
    /**
     * Shows a non-cancelable custom dialog whose button label selects the action: exactly "OK"
     * sends the user to the home launcher, and any other label opens system settings and finishes
     * this activity.
     */
    fun AlertDialog(Title:String,Content:String?,Button:String){
        val alertDialog:Dialog = Dialog(this)
        alertDialog.setCancelable(false);
        alertDialog.setContentView(R.layout.custom_alert)
        val title = alertDialog.findViewById<TextView>(R.id.alert_box_title)
        val content = alertDialog.findViewById<TextView>(R.id.alert_box_content)
        val button = alertDialog.findViewById<Button>(R.id.alert_box_button)
        title.text = Title
        content.text = Content
        button.text = Button
        if(button.text == "OK"){
            button.setOnClickListener{
                val startMain = Intent(Intent.ACTION_MAIN)
                startMain.addCategory(Intent.CATEGORY_HOME)
                startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(startMain)
            }
        }else{
            button.setOnClickListener {
                val i = Intent(android.provider.Settings.ACTION_SETTINGS)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(i)
                finish()
            }
        }

        alertDialog.show()

    }


    /**
     * Maps each child screen's result to a toast. When profiles changed, it also asks the
     * ViewModel to reload them, and the profiles observer then picks the fragment. Other result
     * codes from these children are ignored; unknown request codes go to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            AddProfileActivity.REQUEST_CODE -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        showToast("Profile added")
                        viewModel.loadRegisteredProfiles()
                    }
                    Activity.RESULT_CANCELED -> {
                        showToast("Profile registration cancelled")
                    }
                }
            }
            ViewProfileActivity.REQUEST_CODE -> {
                when (resultCode) {
                    ViewProfileActivity.RESULT_PROFILE_DELETED -> {
                        showToast("Profile deleted")
                        viewModel.loadRegisteredProfiles()
                    }
                    ViewProfileActivity.RESULT_FAILED -> {
                        showToast("Cannot show profile details")
                    }
                }
            }
            SwiftLoginActivity.REQUEST_CODE -> {
                when (resultCode) {
                    SwiftLoginActivity.RESULT_PROFILE_DELETED -> {
                        showToast("Profile deleted")
                        viewModel.loadRegisteredProfiles()
                    }
                }
            }
            else -> { super.onActivityResult(requestCode, resultCode, data) }
        }
    }

    /**
     * Replaces the primary clip with plain text labelled "text".
     */
    fun setDataToClipBoard(data: String){
        val clipboard = (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
        val clip = ClipData.newPlainText("text",data)
        clipboard.setPrimaryClip(clip)
    }

    private fun setUpViews() {
        progressIndicator = findViewById(R.id.home_progress_indicator)
    }

    /**
     * EventObserver delivers each one-off event once, even if the LiveData is observed again.
     */
    private fun setUpObservers() {
        // One off events
        viewModel.userMessage.observe(this, EventObserver { userMessage ->
            showToast(userMessage)
        })
        viewModel.dataLoadingStatus.observe(this) { isLoadingData ->
            if (isLoadingData) {
                showProgress()
            } else {
                hideProgress()
            }
        }
        // Selecting the starting fragment
        viewModel.profiles.observe(this) { profileList ->
            if (profileList.isEmpty()) {
                showNoProfileView()
            } else {
                if (
                    supportFragmentManager.fragments.isNotEmpty() &&
                    supportFragmentManager.fragments[0] is AllProfilesFragment
                ) return@observe
                else showAllProfiles()
            }
        }
        viewModel.addProfileEvent.observe(this, EventObserver { mode ->
            startAddProfileActivity(mode, "")
        })
        viewModel.openProfileEvent.observe(this, EventObserver { profileId ->
            openProfileScreen(profileId)
        })
        // Selecting the starting fragment
        viewModel.uiState.observe(this) { uiState ->
            when (uiState) {
                HomeScreenUiState.NoProfile -> showNoProfileView()
                is HomeScreenUiState.Profiles -> showAllProfiles()
            }
        }
        viewModel.startSwiftLoginEvent.observe(this, EventObserver {
            startSwiftLoginActivity()
        })

    }

    /**
     * replace removes whatever fragment is in the container, and the tag allows later lookup;
     * setReorderingAllowed lets the manager optimize the transaction.
     */
    private fun showNoProfileView() {
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.home_fragment_container_view,
                NoProfileFragment.newInstance(), TAG_NO_PROFILE_FRAGMENT)
            .setReorderingAllowed(true).commit()
    }

    private fun showAllProfiles() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.home_fragment_container_view, AllProfilesFragment.newInstance(),
                TAG_ALL_PROFILES_FRAGMENT)
            .setReorderingAllowed(true).commit()
    }

    private fun showProgress() {
        progressIndicator.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progressIndicator.visibility = View.GONE
    }

    private fun showToast(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * data is empty for adds requested by the ViewModel and holds the validated path text in
     * DEEP_LINK mode.
     */
    private fun startAddProfileActivity(mode: AddProfileMode, data: String) {
        startActivityForResult(
            AddProfileActivity.getIntent(this, mode,data),
            AddProfileActivity.REQUEST_CODE
        )
    }

    /**
     * The result comes back to onActivityResult, where a deletion reloads the profile list.
     */
    private fun openProfileScreen(profileId: Long) {
        startActivityForResult(
            ViewProfileActivity.getIntent(this, profileId),
            ViewProfileActivity.REQUEST_CODE
        )
    }

    /**
     * Started both from manuallogin and from the ViewModel event; a profile deletion reported on
     * return reloads the list.
     */
    private fun startSwiftLoginActivity() {
        startActivityForResult(
            SwiftLoginActivity.getIntent(this),
            SwiftLoginActivity.REQUEST_CODE
        )
    }

}
