/*
 * Checks whether the device is rooted and, on a rooted device, puts a dialog over the given
 * activity that cannot be cancelled; its button opens the home screen. A weak map from activity to
 * dialog keeps at most one showing alert per activity. Because the map holds activities only
 * weakly, an entry can be dropped once its activity is no longer otherwise referenced.
 */
package io.alnelio.android.core.common

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import io.alnelio.android.core.R
import io.alnelio.android.core.common.domain.DeviceUtils
import java.util.WeakHashMap

/**
 * The device-integrity check every activity runs. On a rooted device it shows an alert that cannot
 * be cancelled, whose OK button sends the user to the home screen.
 */
object SecurityUtils {

    // Called from onCreate, onResume and onRestart: an activity shows one alert at a time.
    private val alerts = WeakHashMap<Activity, Dialog>()

    fun performSecurityChecks(activity: Activity) {
        // Returns early on an unrooted device, or while this activity's earlier dialog is still
        // showing, so repeated calls do not stack dialogs; a missing or no-longer-showing entry
        // leads to a new dialog that replaces it.
        if (!DeviceUtils().isDeviceRooted() || alerts[activity]?.isShowing == true) return

        alerts[activity] = Dialog(activity).apply {
            setCancelable(false)
            setContentView(R.layout.custom_alert)
            findViewById<TextView>(R.id.alert_box_title).setText(R.string.pid_title_device_not_secure)
            findViewById<TextView>(R.id.alert_box_content).setText(R.string.pid_message_device_rooted)
            findViewById<Button>(R.id.alert_box_button).apply {
                setText(R.string.pid_label_ok)
                setOnClickListener {
                    // The home-category MAIN intent with FLAG_ACTIVITY_NEW_TASK brings up the
                    // launcher; nothing here finishes the activity or dismisses the dialog.
                    activity.startActivity(
                        Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_HOME)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
            show()
        }
    }
}
