package com.norvetro.shared.subscription

/**
 * Accepts a subscription deep link or a bare HTTPS URL; anything else is rejected.
 */
object SubscriptionUrlInput {
    fun parse(
        raw: String,
        scheme: String,
    ): String? {
        val value = raw.trim()
        if (value.isBlank()) return null
        // A deep link wins and its result is returned as is, skipping the HTTPS check and
        // normalization below.
        SubscriptionDeepLink.parse(value, scheme)?.let { return it }
        if (!value.startsWith("https://", ignoreCase = true)) return null

        // Normalize: drop trailing slashes and a trailing "/json" suffix.
        val url = value.trimEnd('/')
        val withoutJsonSuffix = if (url.endsWith("/json", ignoreCase = true)) url.dropLast(5) else url
        return withoutJsonSuffix.takeIf { it.length > 8 && it.none(Char::isWhitespace) }
    }
}
