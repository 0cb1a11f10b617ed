/*
 * Plain JVM tests of shared parsing and formatting rules: deep links and typed subscription URLs,
 * subscription response headers, expiry and renewal arithmetic, brand theme JSON with per-slot
 * fallback, colour strings and UI text for bytes and dates.
 */
package com.norvetro.shared

import com.norvetro.shared.branding.BrandTheme
import com.norvetro.shared.subscription.SubscriptionDeepLink
import com.norvetro.shared.subscription.SubscriptionInfo
import com.norvetro.shared.subscription.SubscriptionUrlInput
import com.norvetro.ui.UiText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SharedRulesTest {
    @Test
    fun deepLinkDecodesHttpsPayload() {
        // The second argument is the scheme that a link must carry.
        fun parse(raw: String) = SubscriptionDeepLink.parse(raw, "vipvpn")

        // The percent-encoded payload is decoded in full, including multi-byte UTF-8, and the
        // decoded trailing slash is dropped.
        assertEquals("https://sub.example/а", parse("vipvpn://add/https%3A%2F%2Fsub.example%2F%D0%B0%2F"))
        // An unencoded payload keeps its percent sequences.
        assertEquals("https://sub.example/a%2Fb", parse(" VIPVPN://ADD/https://sub.example/a%2Fb/ "))
        assertNull(parse("other://add/https%3A%2F%2Fsub.example"))
        // Only an https payload is accepted.
        assertNull(parse("vipvpn://add/http%3A%2F%2Fsub.example"))
    }

    @Test
    fun urlInputAcceptsOnlyDeepLinksAndHttpsUrls() {
        fun parse(raw: String) = SubscriptionUrlInput.parse(raw, "vipvpn")

        assertNull(parse("   "))
        assertEquals("https://sub.example/u", parse("vipvpn://add/https%3A%2F%2Fsub.example%2Fu"))
        assertNull(parse("http://sub.example/u"))
        assertNull(parse("sub.example/u"))
        // Whitespace, trailing slashes and a trailing json segment in any case are stripped.
        assertEquals("https://sub.example/u", parse(" https://sub.example/u/JSON// "))
        // A space in the host or an empty host makes the URL invalid.
        assertNull(parse("https://sub example/u"))
        assertNull(parse("https://"))
    }

    @Test
    fun infoFromHeaders() {
        // Header names match in any case, a non-numeric value such as download=x and a pair
        // without '=' are skipped, and the interval is trimmed before parsing.
        val info = SubscriptionInfo.fromHeaders(
            mapOf(
                "Subscription-Userinfo" to "upload=100; download=x; total=1000; junk; expire=1700000000",
                "PROFILE-TITLE" to "base64:0J/RgNC+0YTQuNC70Yw=",
                "Announce" to "SGVsbG8=",
                "Profile-Update-Interval" to " 3 ",
            ),
        )
        assertEquals(
            SubscriptionInfo(
                uploadBytes = 100,
                totalBytes = 1000,
                expireUnixSeconds = 1_700_000_000,
                profileTitle = "Профиль",
                announce = "Hello",
                updateIntervalHours = 3,
            ),
            info,
        )
        // A title without the base64: prefix is kept as is, and a missing interval header gives
        // the default of 12 hours.
        val raw = SubscriptionInfo.fromHeaders(mapOf("profile-title" to "VIP!"))
        assertEquals("VIP!", raw.profileTitle)
        assertEquals(12, raw.updateIntervalHours)
        assertEquals("Main", SubscriptionInfo.fromHeaders(mapOf("profile-title" to "Main")).profileTitle)
    }

    @Test
    fun daysLeftAndRenewal() {
        // daysLeft takes the current time in Unix seconds and rounds up: exactly one day left
        // gives 1, one second more gives 2, and after expiry the result is 0, never negative.
        val expire = 1_000_000L
        assertNull(SubscriptionInfo().daysLeft(0))
        val info = SubscriptionInfo(expireUnixSeconds = expire)
        assertEquals(1L, info.daysLeft(expire - 86_400))
        assertEquals(2L, info.daysLeft(expire - 86_401))
        assertEquals(0L, info.daysLeft(expire + 1))

        // Renewal is due from the expiry second on.
        assertTrue(info.needsRenewal(expire))
        assertFalse(info.needsRenewal(expire - 1))
        // Used traffic of 600 + 400 reaches the 1000 total, so renewal is due.
        assertTrue(SubscriptionInfo(uploadBytes = 600, downloadBytes = 400, totalBytes = 1000).needsRenewal(0))
        // A total of 0 counts as unlimited, so no amount of traffic triggers renewal.
        assertFalse(SubscriptionInfo(downloadBytes = 5_000, totalBytes = 0).needsRenewal(0))
    }

    @Test
    fun brandThemeDecodeFallsBackPerSlot() {
        // A JSON array, broken JSON and an object without "color" all give null.
        assertNull(BrandTheme.decode("[]"))
        assertNull(BrandTheme.decode("{"))
        assertNull(BrandTheme.decode("""{"brand": {}}"""))

        // The invalid "#zz" and the non-string title are skipped, so those slots keep the NEUTRAL
        // values.
        val json = """{"color": {
            "primary": {"default": "#112233", "pressed": "#zz"},
            "state": {"error": "rgba(255, 0, 0, 1)"},
            "text": {"title": 5}
        }}"""
        assertEquals(
            BrandTheme.NEUTRAL.copy(primary = 0xFF112233L, stateError = 0xFFFF0000L),
            BrandTheme.decode(json),
        )
    }

    @Test
    fun parseColorForms() {
        // Six hex digits get opaque alpha FF, and eight digits are read as AARRGGBB.
        assertEquals(0xFF4CC38AL, BrandTheme.parseColor("#4CC38A"))
        assertEquals(0x14FFFFFFL, BrandTheme.parseColor(" #14FFFFFF "))
        // Alpha 0.5 × 255 = 127.5 is truncated to 0x7F, and alpha 2 is clamped to FF.
        assertEquals(0x7FFF0010L, BrandTheme.parseColor("rgba(255, 0, 16, 0.5)"))
        assertEquals(0xFF000000L, BrandTheme.parseColor("rgba(0,0,0,2)"))
        // Rejected: a channel above 255, three arguments, rgb(), short hex and colour names; the
        // first assertNull argument is the message.
        listOf("rgba(256,0,0,1)", "rgba(1,2,3)", "rgb(1,2,3)", "#123", "red").forEach {
            assertNull(it, BrandTheme.parseColor(it))
        }
    }

    @Test
    fun uiTextFormats() {
        // Sizes use 1024-based units: 1.5 × 1024³ shows one decimal, and 500 × 1024² shows none.
        assertEquals("1.5 ГБ", UiText.formatBytes(1_610_612_736))
        assertEquals("500 МБ", UiText.formatBytes(524_288_000))
        // Dates take Unix seconds as dd.MM.yyyy in UTC: 1_706_745_599 is the last second of
        // January, and -1 falls on the day before the epoch.
        assertEquals("01.01.1970", UiText.formatDate(0))
        assertEquals("29.02.2024", UiText.formatDate(1_709_164_800))
        assertEquals("31.01.2024", UiText.formatDate(1_706_745_599))
        assertEquals("31.12.1969", UiText.formatDate(-1))
    }
}
