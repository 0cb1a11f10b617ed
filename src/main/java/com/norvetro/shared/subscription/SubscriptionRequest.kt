/*
 * Builds the subscription request: the URL with exactly one /json suffix, and headers identifying
 * the brand, app version and device.
 */
package com.norvetro.shared.subscription

/**
 * Адрес и заголовки запроса подписки.
 */
object SubscriptionRequest {
    private const val JSON_SUFFIX = "/json"

    /** Панель отдаёт JSON-список по `<url>/json`; [SubscriptionUrlInput] суффикс снимает. */
    fun url(storedUrl: String): String =
        if (storedUrl.endsWith(JSON_SUFFIX, ignoreCase = true)) storedUrl else storedUrl + JSON_SUFFIX

    /**
     * For brand N, version 1.0.0 on Android 14, the agent reads "N/1.0.0 (Android 14;
     * <uaMarker>)".
     */
    fun headers(brand: Brand, clientInfo: ClientInfo): Map<String, String> = mapOf(
        "User-Agent" to "${brand.name}/${clientInfo.appVersion} (${clientInfo.os} ${clientInfo.osVersion}; ${brand.uaMarker})",
        "x-hwid" to clientInfo.hwid,
        "x-device-os" to clientInfo.os,
        "x-ver-os" to clientInfo.osVersion,
        "x-device-model" to clientInfo.model,
    )
}
