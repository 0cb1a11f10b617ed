package com.norvetro.shared.subscription

/** Сырой ответ HTTP-слоя; интерпретация (JSON/заглушка) — в [SubscriptionParser]. */
sealed interface FetchResult {
    /**
     * Body is kept raw; headers are stored with the snapshot and passed to normalization.
     */
    data class Success(val body: String, val headers: Map<String, String>) : FetchResult

    /**
     * Any transport error; refresh keeps a previously stored body instead.
     */
    data class Failure(val message: String) : FetchResult
}
