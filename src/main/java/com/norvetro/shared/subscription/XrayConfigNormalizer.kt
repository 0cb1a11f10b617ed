package com.norvetro.shared.subscription

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Конфиг выбранного сервера для туннеля: один корректный компактный JSON-объект.
 */
object XrayConfigNormalizer {
    /**
     * Throws unless the config is a JSON object. Parsing and printing again drops all whitespace.
     */
    @Suppress("UNUSED_PARAMETER")
    fun normalize(configJson: String, headers: Map<String, String>): String =
        Json.parseToJsonElement(configJson).jsonObject.toString()
}
