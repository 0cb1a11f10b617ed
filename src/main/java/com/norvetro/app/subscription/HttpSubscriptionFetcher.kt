/*
 * Performs a GET with the given request headers on the IO dispatcher and turns every outcome into
 * a FetchResult: a 2xx answer yields its body and headers, while any other status or thrown
 * exception yields a Failure.
 */
package com.norvetro.app.subscription

import com.norvetro.shared.subscription.FetchResult
import com.norvetro.shared.subscription.SubscriptionFetcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/** GET over [HttpURLConnection] off the main thread; never throws. */
class HttpSubscriptionFetcher : SubscriptionFetcher {
    override suspend fun fetch(url: String, headers: Map<String, String>): FetchResult = withContext(Dispatchers.IO) {
        runCatching {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                val code = connection.responseCode
                // Returns before the body is read, e.g. a 404 gives Failure("HTTP 404").
                if (code !in 200..299) return@runCatching FetchResult.Failure("HTTP $code")
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val responseHeaders = connection.headerFields
                    .filter { (name, values) -> name != null && values.isNotEmpty() }
                    .mapValues { (_, values) -> values.joinToString(",") }
                FetchResult.Success(body, responseHeaders)
            } finally {
                connection.disconnect()
            }
        }.getOrElse { FetchResult.Failure(it.message ?: it.toString()) }
    }
}
