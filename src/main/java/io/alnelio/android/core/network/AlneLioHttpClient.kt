/*
 * Gives concrete HTTP clients one send entry point: send moves work to a dispatcher, calls the
 * subclass's execute, and turns its failures into NetworkException. Subclasses only perform the
 * raw request.
 */
package io.alnelio.android.core.network

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * The dispatcher defaults to Dispatchers.IO but can be injected.
 */
abstract class AlneLioHttpClient(
    private val workDispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    /**
     * Runs execute on workDispatcher and turns every exception but a cancellation into
     * NetworkException, so callers catch one type.
     */
    @Throws(NetworkException::class)
    suspend fun send(request: HttpRequest) = withContext(workDispatcher) {
        try {
            return@withContext execute(request)
        } catch (e: IOException) {
            throw NetworkException("Please check your internet connection and try again.")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Falls back to a generic message when the exception carries no localized message.
            throw NetworkException(e.localizedMessage ?: "Something went wrong!")
        }
    }

    @Throws(IOException::class)
    protected abstract suspend fun execute(request: HttpRequest): HttpResponse

    companion object {
        private const val ERROR_MESSAGE_INVALID_RESPONSE = "Invalid response"
        /**
         * Base URLs for the v1 and v2 API.
         */
        const val ALNELIO_BASE_URL = "https://api.service.example/api/v1/"
        const val ALNELIO_BASE_URL_V2 = "https://api.service.example/api/v2/"
    }
}
