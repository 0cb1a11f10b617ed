package com.norvetro.shared.subscription

/**
 * Данные устройства для [SubscriptionRequest]. Собираются платформой.
 */
data class ClientInfo(
    val os: String,
    val osVersion: String,
    val model: String,
    val hwid: String,
    val appVersion: String,
)
