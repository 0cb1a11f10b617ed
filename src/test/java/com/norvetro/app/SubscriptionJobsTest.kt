/*
 * Drives MainActivity through Device against a SubscriptionPanel served from a temporary folder;
 * rewriting it with answer changes what the next fetch returns. The tests check request paths and
 * headers, screen texts, the stored selection, tunnel state and how many requests the panel saw.
 */
package com.norvetro.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.norvetro.app.subscription.SubscriptionManager
import com.norvetro.shared.tunnel.TunnelState
import com.norvetro.stubs.NorvetroEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 3-6 and 9-11: adding, showing, choosing, refreshing and deleting a subscription. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val device by lazy { Device(compose) }
    /**
     * Upload 1073741824 (1 GiB) plus download 4294967296 (4 GiB) gives the expected 5.0 of a
     * 107374182400 (100 GiB) total.
     */
    private val userinfo = "subscription-userinfo: upload=1073741824; download=4294967296; total=107374182400; expire=1893456000"

    @Test fun deepLinkAddsSubscriptionOnColdStartAndOnNewIntent() {
        val panel = folder.panel(headers = userinfo)
        device.launch(link(panel.url))
        val request = panel.takeRequest()!!
        // The link's path gains a single /json from SubscriptionRequest.url.
        assertEquals("/sub/demo/json", request.path)
        // The agent starts with brand name and app version, as SubscriptionRequest.headers formats
        // it.
        assertTrue(request.getHeader("User-Agent")!!.contains("VIPVPN/1.0.0"))
        assertTrue(request.getHeader("User-Agent")!!.contains(BuildConfig.UA_MARKER))
        assertEquals("Android", request.getHeader("x-device-os"))
        val screen = device.screen()
        assertTrue("Нидерланды ›" in screen)
        assertTrue(screen.any { it.startsWith("Осталось дней: ") && it.endsWith(" · до 01.01.2030") })
        assertTrue("Трафик: 5.0 ГБ из 100.0 ГБ" in screen)

        folder.answer(servers("Швеция"))
        device.deliver(link(panel.url + "/next"))
        assertEquals("/sub/demo/next/json", panel.takeRequest()!!.path)
        assertTrue("Швеция ›" in device.screen())
    }

    @Test @Config(qualifiers = TV)
    fun typedUrlOnTvIsFetchedAndOtherTextRejected() {
        val panel = folder.panel()
        device.launch()
        // Text that is not a subscription URL is rejected before any request, so the count stays
        // zero.
        device.type("vpn.example/sub")
        device.tap("Добавить")
        assertTrue("Это не ссылка подписки" in device.screen())
        assertEquals(0, panel.requestCount)

        device.type(panel.url + "/json")
        device.tap("Добавить")
        assertEquals("/sub/demo/json", panel.takeRequest()!!.path)
        assertTrue("Финляндия" in device.screen())
    }

    @Test fun siteAndRenewalLinksOpen() {
        device.launch()
        device.tap("Добавить подписку")
        assertEquals(listOf("android.intent.action.VIEW ${BuildConfig.SITE_URL}"), device.opened)

        // Download equals total, so the quota is spent; the test expects a renewal action that
        // opens the site.
        val panel = folder.panel(headers = "subscription-userinfo: upload=0; download=2048; total=2048")
        device.deliver(link(panel.url))
        device.tap("Продлить подписку")
        assertEquals("android.intent.action.VIEW ${BuildConfig.SITE_URL}", device.opened.last())
    }

    @Test fun chosenServerSurvivesRestartAndFallsBackWhenGone() {
        // An interval of 0 hours makes every start refetch, since isRefreshDue compares the
        // elapsed time against 0.
        val panel = folder.panel(headers = "profile-update-interval: 0")
        device.launch(link(panel.url))
        device.tap("Нидерланды")
        device.tap("Германия")
        device.restart()
        assertTrue("Германия ›" in device.screen())

        folder.answer(servers("Финляндия", "Нидерланды"))
        // The refetched list lacks the chosen server, so the selection falls back to the first one
        // listed.
        device.restart()
        assertTrue("Финляндия ›" in device.screen())
    }

    @Test fun deleteAfterConfirmationStopsTunnelAndForgetsSubscription() {
        val panel = folder.panel()
        device.launch(link(panel.url))
        device.tap("Нидерланды")
        device.tap("Германия")
        device.tap("Подключить")
        device.tap("Удалить подписку")
        assertTrue("Удалить подписку?" in device.screen())
        assertEquals(TunnelState.Connected, TunnelStateHolder.state.value)

        device.tap("Удалить")
        assertEquals(TunnelState.Disconnected, TunnelStateHolder.state.value)
        assertNull(NorvetroEngine.runningConfig())
        assertNull(SubscriptionManager.create(device.current).getSelectedRemarks())
        device.restart()
        assertTrue("Добавьте подписку по ссылке с сайта" in device.screen())
    }

    @Test fun coldStartRestoresAndRefreshesOnlyWhenDue() {
        val panel = folder.panel()
        device.launch(link(panel.url))
        device.restart()
        // Without an interval header the refresh is not yet due, so the restart reuses the stored
        // body and the count stays 1.
        assertEquals(1, panel.requestCount)
        assertTrue("Нидерланды ›" in device.screen())

        folder.answer(servers("Швеция"), headers = "profile-update-interval: 0")
        device.deliver(link(panel.url))
        device.restart()
        // The new link fetches once (2), and the restart refetches because an interval of 0 is
        // always due (3).
        assertEquals(3, panel.requestCount)
        panel.close()
        // With the panel closed, the restart's fetch fails, yet the stored body still shows the
        // last server.
        device.restart()
        assertTrue("Швеция ›" in device.screen())
    }

    @Test fun firstFetchFailureShowsError() {
        val panel = folder.panel()
        val url = panel.url
        panel.close()
        device.launch(link(url))
        assertTrue(device.screen().any { it.startsWith("Не удалось получить подписку: ") })
    }

    @Test fun panelNoticeAndUnparsedAnswerAreShown() {
        // The body starts with a letter, so the parser treats it as a notice and shows it trimmed.
        val panel = folder.panel(body = "  Подписка приостановлена\n")
        device.launch(link(panel.url))
        assertTrue("Подписка приостановлена" in device.screen())

        // remarks is a number, so no server qualifies and the parser reports Malformed.
        folder.answer("""[{"remarks": 1}]""")
        device.deliver(link(panel.url))
        assertTrue(device.screen().any { it.startsWith("Ответ подписки не разобран: ") })
    }
}
