/*
 * Tests that the registered-profiles callback runs on the main thread and returns the saved
 * profiles in the expected order. The helper waits for the asynchronous answer by running the main
 * looper.
 */
package io.alnelio.android.core

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlneLioTest : AppTest() {

    private fun registeredProfiles(): List<PIDProfile> {
        var answer: List<PIDProfile>? = null
        // Any error is rethrown from the callback, so a failing lookup fails the test instead of
        // timing out.
        AlneLio(context).getRegisteredProfiles(object : AlneLio.PIDResultCallback<List<PIDProfile>> {
            override fun onSuccess(result: List<PIDProfile>) {
                check(Looper.myLooper() == Looper.getMainLooper())
                answer = result
            }

            override fun onError(e: Exception) = throw e
        })
        idleUntil { answer != null }
        return answer!!
    }

    @Test
    fun registeredProfilesComeBackOnTheMainThread() {
        assertEquals(emptyList<PIDProfile>(), registeredProfiles())

        val bravo = saveProfile("org-bravo", "bob@bravo.example", "bravo")
        val alpha = saveProfile("org-alpha", "ann@alpha.example", "alpha")

        // Checks both the main-thread delivery and that the list is ordered by name, not by order
        // of saving, since the second-saved profile comes first.
        assertEquals(listOf(PIDProfile(alpha.id, "alpha"), PIDProfile(bravo.id, "bravo")), registeredProfiles())
    }
}
