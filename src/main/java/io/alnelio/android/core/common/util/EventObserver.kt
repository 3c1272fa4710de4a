package io.alnelio.android.core.common.util

import androidx.lifecycle.Observer

/**
 * An [Observer] for [LiveData] that operates on [Event]s.
 * It only invokes the [onEventUnhandledContent] lambda if the event's content has not been handled previously.
 * This ensures that UI events (like navigation or displaying messages) are consumed only once,
 * even if the LiveData observer is re-triggered (e.g., by lifecycle changes).
 *
 * @param T The type of the content wrapped by the [Event].
 * @property onEventUnhandledContent The lambda to execute if the event content has not been handled.
 */
class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {

    override fun onChanged(event: Event<T>?) {
        // The handler runs at most once per Event instance, even when LiveData delivers it again
        // after a restart. Null events are ignored.
        event?.getContentIfNotHandled()?.let { value ->
            onEventUnhandledContent(value)
        }
    }
}
