/*
 * Classifies a subscription body by its first non-whitespace character. Anything other than '[' or
 * '{' is a trimmed text notice. Otherwise the JSON is parsed, and each object with a string
 * remarks becomes a server carrying its compact re-serialized config.
 */
package com.norvetro.shared.subscription

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Тело подписки: JSON-список конфигов с `remarks` → [SubscriptionParseResult.Servers];
 * текст панели (не JSON) → Stub; негодный JSON → Malformed.
 */
object SubscriptionParser {
    fun parse(body: String): SubscriptionParseResult {
        val first = body.firstOrNull { !it.isWhitespace() }
        // An empty or all-whitespace body has no first character, falls through to the JSON parse,
        // and ends in Malformed.
        if (first != null && first != '[' && first != '{') return SubscriptionParseResult.Stub(body.trim())
        val root = try {
            Json.parseToJsonElement(body)
        } catch (e: Exception) {
            return SubscriptionParseResult.Malformed(e.message ?: e.toString())
        }
        // A single object counts as a one-element list; non-objects and entries whose remarks is
        // missing or not a string, e.g. {"remarks": 1}, are dropped.
        val servers = ((root as? JsonArray) ?: listOf(root)).mapNotNull { element ->
            val config = element as? JsonObject
            val remarks = (config?.get("remarks") as? JsonPrimitive)?.takeIf { it.isString }?.content
            if (config == null || remarks == null) null else SubscriptionServer(remarks, config.toString())
        }
        if (servers.isEmpty()) return SubscriptionParseResult.Malformed("нет конфигураций с remarks")
        return SubscriptionParseResult.Servers(servers)
    }
}
