package com.norvetro.shared.subscription

import kotlin.io.encoding.Base64

/** Metadata delivered via the subscription response headers. */
data class SubscriptionInfo(
    val uploadBytes: Long? = null,
    val downloadBytes: Long? = null,
    val totalBytes: Long? = null,
    val expireUnixSeconds: Long? = null,
    val profileTitle: String? = null,
    val announce: String? = null,
    val supportUrl: String? = null,
    val webPageUrl: String? = null,
    val colorProfile: String? = null,
    /** hours, default 12 */
    val updateIntervalHours: Int = DEFAULT_UPDATE_INTERVAL_HOURS,
) {
    val usedBytes: Long? get() = if (uploadBytes == null && downloadBytes == null) null else (uploadBytes ?: 0) + (downloadBytes ?: 0)

    /** A missing total or total == 0 means unlimited traffic. */
    val isUnlimitedTraffic: Boolean get() = (totalBytes ?: 0) == 0L

    /** Days left until expire, or null when the expire header is absent/unknown. */
    fun daysLeft(nowUnixSeconds: Long): Long? {
        val expire = expireUnixSeconds ?: return null
        if (expire <= 0L) return null
        val seconds = expire - nowUnixSeconds
        if (seconds <= 0L) return 0L
        // Round up so "23 часа" still reads as 1 day.
        return (seconds + 86_399) / 86_400
    }

    /** Renewal is needed when expired (<=0 days) or traffic is exhausted (used>=total). */
    fun needsRenewal(nowUnixSeconds: Long): Boolean {
        val days = daysLeft(nowUnixSeconds)
        if (days != null && days <= 0L) return true
        val total = totalBytes
        val used = usedBytes
        if (total != null && used != null && total > 0L && used >= total) return true
        return false
    }

    /** Returns the given site URL, or null when it is blank. */
    fun renewUrl(siteUrl: String): String? = siteUrl.takeIf { it.isNotBlank() }

    companion object {
        const val DEFAULT_UPDATE_INTERVAL_HOURS = 12

        /**
         * Parse subscription metadata from response headers. Keys are matched
         * case-insensitively; absent headers leave their field null. The profile-title
         * and announce headers may be base64 (optionally prefixed with "base64:") and
         * fall back to the raw string when they don't decode to valid UTF-8.
         */
        fun fromHeaders(headers: Map<String, String>): SubscriptionInfo {
            val lower = headers.mapKeys { it.key.lowercase() }

            fun str(key: String): String? = lower[key]?.let(::decodeBase64Header)

            val userinfo = lower["subscription-userinfo"].orEmpty()
            val parts = userinfo.split(';').mapNotNull {
                val split = it.split('=', limit = 2)
                if (split.size != 2) null else split[1].trim().toLongOrNull()?.let { number -> split[0].trim() to number }
            }.toMap()

            return SubscriptionInfo(
                uploadBytes = parts["upload"],
                downloadBytes = parts["download"],
                totalBytes = parts["total"],
                expireUnixSeconds = parts["expire"],
                profileTitle = str("profile-title"),
                announce = str("announce"),
                supportUrl = lower["support-url"],
                webPageUrl = lower["profile-web-page-url"],
                colorProfile = lower["color-profile"],
                updateIntervalHours = lower["profile-update-interval"]?.trim()?.toIntOrNull() ?: DEFAULT_UPDATE_INTERVAL_HOURS,
            )
        }

        private fun decodeBase64Header(value: String): String {
            val stripped = value.removePrefix("base64:").trim()
            return runCatching { Base64.Default.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL).decode(stripped).decodeToString(throwOnInvalidSequence = true) }
                .recoverCatching { Base64.UrlSafe.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL).decode(stripped).decodeToString(throwOnInvalidSequence = true) }
                .getOrDefault(value)
        }
    }
}
