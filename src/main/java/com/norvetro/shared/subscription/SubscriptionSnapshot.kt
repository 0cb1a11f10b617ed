package com.norvetro.shared.subscription

/**
 * Сохранённая подписка: URL, время последней загрузки, сырое тело ответа и его заголовки.
 * Без [body] — URL принят, но ещё не загружен.
 */
data class SubscriptionSnapshot(
    val url: String,
    val fetchedAtMillis: Long = 0L,
    val body: String? = null,
    val headers: Map<String, String> = emptyMap(),
) {
    val info: SubscriptionInfo get() = SubscriptionInfo.fromHeaders(headers)

    /** Не загружалась ни разу или прошло `profile-update-interval` часов с последней загрузки. */
    fun isRefreshDue(nowMillis: Long): Boolean =
        body == null || nowMillis - fetchedAtMillis >= info.updateIntervalHours * 3_600_000L
}
