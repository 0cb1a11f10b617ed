package com.norvetro.shared.subscription

/**
 * Платформенный сетевой слой.
 * [headers] — уже готовый набор [SubscriptionRequest.headers]; сетевой слой не
 * интерпретирует ответ.
 */
interface SubscriptionFetcher {
    /**
     * Must not throw for network errors; report them as Failure so refresh can fall back.
     */
    suspend fun fetch(url: String, headers: Map<String, String>): FetchResult
}
