/*
 * Persists one subscription snapshot and the selected server's remarks in SharedPreferences under
 * separate keys. Headers are stored as a JSON object of strings and rebuilt into a map on load.
 * Writes use apply, so they reach disk asynchronously.
 */
package com.norvetro.app.subscription

import android.content.SharedPreferences
import com.norvetro.shared.subscription.SelectionStore
import com.norvetro.shared.subscription.SubscriptionSnapshot
import com.norvetro.shared.subscription.SubscriptionSnapshotStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The stored subscription and server choice, kept in [SharedPreferences]. */
class SubscriptionPreferences(private val prefs: SharedPreferences) : SubscriptionSnapshotStore, SelectionStore {
    /**
     * Assigning null calls putString with null, which removes the key, so the getter returns null
     * again.
     */
    override var selectedRemarks: String?
        get() = prefs.getString(KEY_SELECTED, null)
        set(value) = prefs.edit().putString(KEY_SELECTED, value).apply()

    override fun load(): SubscriptionSnapshot? {
        // A snapshot exists only if a URL is stored; a missing fetchedAt reads as 0 and missing
        // headers read as an empty map.
        val url = prefs.getString(KEY_URL, null) ?: return null
        val headers = prefs.getString(KEY_HEADERS, null)?.let { Json.parseToJsonElement(it).jsonObject }
        return SubscriptionSnapshot(
            url = url,
            fetchedAtMillis = prefs.getLong(KEY_FETCHED_AT, 0L),
            body = prefs.getString(KEY_BODY, null),
            headers = headers?.mapValues { it.value.jsonPrimitive.content }.orEmpty(),
        )
    }

    override fun save(snapshot: SubscriptionSnapshot) {
        prefs.edit()
            .putString(KEY_URL, snapshot.url)
            .putLong(KEY_FETCHED_AT, snapshot.fetchedAtMillis)
            .putString(KEY_BODY, snapshot.body)
            .putString(KEY_HEADERS, JsonObject(snapshot.headers.mapValues { JsonPrimitive(it.value) }).toString())
            .apply()
    }

    /**
     * Only the four snapshot keys are removed; the selected remarks stay until reset through
     * selectedRemarks.
     */
    override fun clear() {
        prefs.edit().remove(KEY_URL).remove(KEY_FETCHED_AT).remove(KEY_BODY).remove(KEY_HEADERS).apply()
    }

    private companion object {
        const val KEY_URL = "url"
        const val KEY_FETCHED_AT = "fetchedAt"
        const val KEY_BODY = "body"
        const val KEY_HEADERS = "headers"
        const val KEY_SELECTED = "selectedRemarks"
    }
}
