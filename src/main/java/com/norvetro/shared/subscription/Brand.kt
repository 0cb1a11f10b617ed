package com.norvetro.shared.subscription

/**
 * Бренд клиента: имя, схема deep link, маркер User-Agent и адрес сайта.
 */
data class Brand(
    val name: String,
    val deepLinkScheme: String,
    val uaMarker: String,
    val siteUrl: String,
)
