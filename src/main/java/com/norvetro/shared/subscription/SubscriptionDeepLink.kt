package com.norvetro.shared.subscription

object SubscriptionDeepLink {
    /**
     * `{scheme}://add/<URL-encoded https URL>` → декодированный https URL.
     */
    fun parse(raw: String, scheme: String): String? {
        val prefix = "$scheme://add/"
        val trimmed = raw.trim()
        if (!trimmed.startsWith(prefix, ignoreCase = true)) return null
        val payload = trimmed.substring(prefix.length)
        val decoded = if (payload.startsWith("https://", ignoreCase = true)) payload else percentDecode(payload)
        return decoded.takeIf { it.startsWith("https://", ignoreCase = true) }?.trimEnd('/')
    }

    private fun percentDecode(encoded: String): String {
        val bytes = ArrayList<Byte>(encoded.length)
        var i = 0
        while (i < encoded.length) {
            val c = encoded[i]
            // A '%' without two following characters, or with non-hex ones, is kept as literal
            // text.
            if (c == '%' && i + 2 < encoded.length) {
                val hex = encoded.substring(i + 1, i + 3)
                val value = hex.toIntOrNull(16)
                if (value != null) {
                    bytes.add(value.toByte())
                    i += 3
                    continue
                }
            }
            // Literal characters go in as UTF-8 bytes, so escaped and plain text are decoded
            // together at the end.
            bytes.addAll(c.toString().encodeToByteArray().toList())
            i++
        }
        return bytes.toByteArray().decodeToString()
    }
}
