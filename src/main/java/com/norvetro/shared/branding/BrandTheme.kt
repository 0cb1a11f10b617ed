/*
 * Decodes a JSON brand description into twenty ARGB colour slots, with a neutral palette as the
 * default. decode parses the text, finds the top-level "color" object, and fills each slot by
 * looking up a group and key through decodeColor. decodeColor passes the string it finds to
 * parseColor and uses that slot's NEUTRAL value whenever a lookup or parse fails. Only an
 * unparseable or non-object root, or a missing "color" object, makes decode return null.
 */
package com.norvetro.shared.branding

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Cross-platform brand tokens. ARGB values packed into Long; the platform
 * wrapper in :app maps them into androidx.compose.ui.graphics.Color.
 */
data class BrandTheme(
    val background: Long,
    val backgroundRaised: Long,
    val surface: Long,
    val primary: Long,
    val primaryPressed: Long,
    val primarySoft: Long,
    val primaryOn: Long,
    val controls: Long,
    val controlsElevated: Long,
    val controlsPressed: Long,
    val textTitle: Long,
    val textBody: Long,
    val textDisabled: Long,
    val border: Long,
    val borderSubtle: Long,
    val stateConnected: Long,
    val stateConnecting: Long,
    val stateDisconnected: Long,
    val stateError: Long,
    val stateInfo: Long,
) {
    /**
     * Holds the fallback palette and the decoding helpers; nothing here keeps state between calls.
     */
    companion object {
        /** Neutral fallback palette, also used per slot when decode fails. */
        val NEUTRAL: BrandTheme = BrandTheme(
            background        = 0xFF0E1013L,
            backgroundRaised  = 0xFF14171BL,
            surface           = 0xFF15181DL,
            primary           = 0xFF9AA5B1L,
            primaryPressed    = 0xFF7E8994L,
            primarySoft       = 0xFFC2CBD5L,
            primaryOn         = 0xFF101418L,
            controls          = 0xFF1A1E24L,
            controlsElevated  = 0xFF21262DL,
            controlsPressed   = 0xFF2A3038L,
            textTitle         = 0xFFF2F4F6L,
            textBody          = 0xFFA6ACB4L,
            textDisabled      = 0xFF666D76L,
            border            = 0xFF31363EL,
            borderSubtle      = 0x14FFFFFFL,
            stateConnected    = 0xFF4CC38AL,
            stateConnecting   = 0xFFD9B65CL,
            stateDisconnected = 0xFF666D76L,
            stateError        = 0xFFE5697AL,
            stateInfo         = 0xFF6FA8DCL,
        )

        /**
         * Decode a brand JSON blob. Returns null if the payload is not a
         * JSON object or has no `color` group — caller should fall back to
         * [NEUTRAL]. Per-slot decode failures also fall back to NEUTRAL
         * for that specific slot; the rest of the theme is preserved.
         */
        fun decode(json: String): BrandTheme? {
            val root = try {
                // A valid JSON value that is not an object, such as an array or a bare string,
                // becomes null here rather than throwing.
                Json.parseToJsonElement(json).let { it as? JsonObject }
            } catch (_: Exception) {
                // Malformed JSON makes parseToJsonElement throw, so it leads to the same null
                // result as a non-object root.
                null
            } ?: return null

            // A "color" entry that exists but is not an object is treated the same as a missing
            // one.
            val color = root["color"] as? JsonObject ?: return null
            val n = NEUTRAL

            // Each slot is resolved on its own, so one bad entry changes only that slot. Groups
            // with a single main colour use the key "default".
            return BrandTheme(
                background        = color.decodeColor("background", "default", n.background),
                backgroundRaised  = color.decodeColor("background", "raised",  n.backgroundRaised),
                surface           = color.decodeColor("surface",    "default", n.surface),
                primary           = color.decodeColor("primary",    "default", n.primary),
                primaryPressed    = color.decodeColor("primary",    "pressed", n.primaryPressed),
                primarySoft       = color.decodeColor("primary",    "soft",    n.primarySoft),
                primaryOn         = color.decodeColor("primary",    "on",      n.primaryOn),
                controls          = color.decodeColor("controls",   "default", n.controls),
                controlsElevated  = color.decodeColor("controls",   "elevated",n.controlsElevated),
                controlsPressed   = color.decodeColor("controls",   "pressed", n.controlsPressed),
                textTitle         = color.decodeColor("text",       "title",   n.textTitle),
                textBody          = color.decodeColor("text",       "body",    n.textBody),
                textDisabled      = color.decodeColor("text",       "disabled",n.textDisabled),
                border            = color.decodeColor("border",     "default", n.border),
                borderSubtle      = color.decodeColor("border",     "subtle",  n.borderSubtle),
                stateConnected    = color.decodeColor("state",      "connected",    n.stateConnected),
                stateConnecting   = color.decodeColor("state",      "connecting",   n.stateConnecting),
                stateDisconnected = color.decodeColor("state",      "disconnected", n.stateDisconnected),
                stateError        = color.decodeColor("state",      "error",        n.stateError),
                stateInfo         = color.decodeColor("state",      "info",         n.stateInfo),
            )
        }

        private fun JsonObject.decodeColor(group: String, key: String, fallback: Long): Long {
            // Any of these falls back: a missing or non-object group, a missing key, a nested
            // object, or a non-string primitive such as a JSON number.
            val raw = (this[group] as? JsonObject)?.get(key)?.let {
                (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
            } ?: return fallback
            // A string that parseColor rejects also yields the fallback, so this method never
            // returns null.
            return parseColor(raw) ?: fallback
        }

        /** Parse `#RRGGBB`, `#AARRGGBB`, or `rgba(r,g,b,a)` into ARGB long. */
        @Suppress("MagicNumber")
        internal fun parseColor(raw: String): Long? {
            // Trimming lets surrounding whitespace pass. The "#" and "rgba(" prefixes are still
            // matched exactly, so "RGBA(" or "rgb(" return null.
            val trimmed = raw.trim()
            return when {
                trimmed.startsWith("#") -> {
                    val hex = trimmed.substring(1)
                    when (hex.length) {
                        // A six-digit form is given full opacity. For example, "#1A2B3C" becomes
                        // 0xFF1A2B3C.
                        6 -> hex.toLongOrNull(16)?.let { 0xFF000000L or it }
                        // An eight-digit form is read as AARRGGBB, so the first pair is alpha.
                        8 -> hex.toLongOrNull(16)
                        else -> null
                    }
                }
                trimmed.startsWith("rgba(") && trimmed.endsWith(")") -> {
                    val parts = trimmed.removePrefix("rgba(").removeSuffix(")").split(",")
                    // Exactly three commas are required, so "rgba(1,2,3)" and forms with extra
                    // values are rejected.
                    if (parts.size != 4) return null
                    val r = parts[0].trim().toLongOrNull() ?: return null
                    val g = parts[1].trim().toLongOrNull() ?: return null
                    val b = parts[2].trim().toLongOrNull() ?: return null
                    val a = parts[3].trim().toDoubleOrNull() ?: return null
                    // Colour channels must be whole numbers from 0 to 255. Alpha is a fraction and
                    // is only clamped afterwards.
                    if (r !in 0..255 || g !in 0..255 || b !in 0..255) return null
                    // Alpha is scaled and truncated. For example, rgba(255,255,255,0.08) gives
                    // 0.08 × 255 = 20.4, which becomes 20 (0x14), producing 0x14FFFFFF. An alpha
                    // of 1.5 gives 382, which is clamped to 255.
                    val alpha = (a * 255.0).toLong().coerceIn(0, 255)
                    (alpha shl 24) or (r shl 16) or (g shl 8) or b
                }
                else -> null
            }
        }
    }
}
