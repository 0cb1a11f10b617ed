package com.norvetro.shared.subscription

/**
 * Один сервер подписки: [remarks] — имя (экран, выбор), [configJson] — его конфиг туннеля.
 */
data class SubscriptionServer(
    val remarks: String,
    val configJson: String,
)
