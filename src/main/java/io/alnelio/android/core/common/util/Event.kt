package io.alnelio.android.core.common.util

/**
 * A wrapper class for data that represents a single event to be consumed once.
 * This is particularly useful with LiveData to prevent re-triggering actions (e.g., showing a Toast or navigating)
 * when an Activity or Fragment is recreated (like on screen rotation).
 *
 * @param content The data content that is to be consumed.
 */
open class Event<out T>(private val content: T) {

    var hasBeenHandled = false
        private set // Allow external (read-only) access to hasBeenHandled, but only mutate internally

    /**
     * Returns the [content] if it has not been previously handled, otherwise returns null.
     * After calling this method, [hasBeenHandled] will be true.
     *
     * @return The content if it hasn't been handled, otherwise null.
     */
    fun getContentIfNotHandled(): T? {
        // Only the first caller, across all observers, gets the content and later ones get null. A
        // null T looks the same as an already handled event.
        return if (hasBeenHandled) {
            null
        } else {
            // Marked before returning, so delivering the event again after recreation yields null.
            hasBeenHandled = true
            content
        }
    }

    /**
     * Returns the content, even if it has already been handled.
     * Use with caution, as it bypasses the "handled" state.
     *
     * @return The content.
     */
    fun peekContent(): T = content
}
