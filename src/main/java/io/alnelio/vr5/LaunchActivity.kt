/*
 * Entry screen that picks the first destination and then closes itself: first-time users go to
 * onboarding, all others go to the main activity.
 */
package io.alnelio.vr5

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class LaunchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        openFirstScreen()
    }

    fun openFirstScreen() {
        var sharedPreferenceManager = SharedPreferenceManager(this)
        if (sharedPreferenceManager.isFirstTime()) {
            val intent = Intent(this, onBoardingScreen::class.java)
            startActivity(intent)
            // finish removes this activity, so pressing back does not return to it.
            finish()
        } else {
            startActivity(
                MainActivity.getIntent(this)
            )
            finish()
        }
    }
}
