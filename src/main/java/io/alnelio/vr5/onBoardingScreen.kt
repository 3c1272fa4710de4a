/*
 * Shows a swipeable onboarding carousel of three pages with tab indicators and a skip control.
 * onCreate inflates the layout and calls setupviews, which binds the views, attaches an adapter
 * over pagerList, links the tabs to the pager and runs security checks; the same checks run again
 * on restart and resume. Skip calls homeIntent, which clears the first-time flag and opens
 * MainActivity.
 */
package io.alnelio.vr5

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import io.alnelio.android.core.common.SecurityUtils

class onBoardingScreen : AppCompatActivity() {
    lateinit var onBoardingScreenViewPager2: ViewPager2
    lateinit var skipBtn: TextView
    lateinit var tabLayout: TabLayout

    private val onPageChangeCallback = object: ViewPager2.OnPageChangeCallback(){
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
        }
    }

    /**
     * List order is page order: the adapter maps position 0 to "Simple", and the tab count follows
     * the list size.
     */
    private val pagerList = arrayListOf(
        Page(
            "Simple",
            "3 step On-boarding and you are all set",
            R.drawable.onboardingscreen1,
        ),
        Page(
            "Smooth",
            "Frictionless access to all your Enterprise Applications",
            R.drawable.onboardingscreen2,
        ),
        Page(
            "Secure",
            "Strong Authentication with Best Privacy designed for you",
            R.drawable.onboardingscreen3
        ),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_on_boarding_screen)
        setupviews()
    }

    override fun onRestart() {
        super.onRestart()
        // Perform security checks when navigating back
        SecurityUtils.performSecurityChecks(this)
    }

    override fun onResume() {
        super.onResume()
        // Security checks when app resumes
        SecurityUtils.performSecurityChecks(this)
    }

    override fun onDestroy() {
        // Pairs with the registration in setupviews and runs before super.onDestroy, so the pager
        // no longer holds this activity's callback.
        onBoardingScreenViewPager2.unregisterOnPageChangeCallback(onPageChangeCallback)
        super.onDestroy()
    }

    fun setupviews() {
        onBoardingScreenViewPager2 = findViewById(R.id.onBoardingViewPager)
        skipBtn = findViewById(R.id.skipBtn)
        tabLayout = findViewById(R.id.tabLayout)
        onBoardingScreenViewPager2.adapter = onBoardingScreenAdapter(this, pagerList)
        onBoardingScreenViewPager2.registerOnPageChangeCallback(onPageChangeCallback)
        (onBoardingScreenViewPager2.getChildAt(0) as RecyclerView).overScrollMode = View.OVER_SCROLL_NEVER
        // attach() runs this lambda once per page, three times here, and sets the skip listener
        // each time.
        TabLayoutMediator(tabLayout, onBoardingScreenViewPager2) { tab, current ->
            skipBtn.setOnClickListener {
                homeIntent()
            }

        }.attach()
        
        // Security check during UI setup
        SecurityUtils.performSecurityChecks(this)
    }


    fun homeIntent() {
        val pref = SharedPreferenceManager(this)
        pref.setFirstTime(false)
        // finish() removes this screen from the back stack, so Back from MainActivity does not
        // return to it.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
