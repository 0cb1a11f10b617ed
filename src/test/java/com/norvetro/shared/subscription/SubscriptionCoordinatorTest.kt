/*
 * Tests SubscriptionCoordinator against an in-memory store that serves as both its snapshot and
 * its selection store, a fetcher that replays queued results and records each request, and a clock
 * the tests move by hand. A URL is accepted first, from a deep link or typed input, and saved as
 * an unfetched snapshot. refresh then fetches it and parses the body into servers, a notice or an
 * error. restore, tunnelConfig, select, isRefreshDue and delete read or change what was saved.
 */
package com.norvetro.shared.subscription

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SubscriptionCoordinatorTest {
    /**
     * One object implements both interfaces, so snapshot and selection live together and delete
     * can be seen clearing both.
     */
    private class MemoryStore : SubscriptionSnapshotStore, SelectionStore {
        var snapshot: SubscriptionSnapshot? = null
        override var selectedRemarks: String? = null
        override fun load() = snapshot
        override fun save(snapshot: SubscriptionSnapshot) {
            this.snapshot = snapshot
        }
        override fun clear() {
            snapshot = null
        }
    }

    /**
     * removeFirst throws if refresh fetches more often than results were queued, which fails the
     * test.
     */
    private class QueueFetcher : SubscriptionFetcher {
        val calls = mutableListOf<Pair<String, Map<String, String>>>()
        val results = ArrayDeque<FetchResult>()
        override suspend fun fetch(url: String, headers: Map<String, String>): FetchResult {
            calls += url to headers
            return results.removeFirst()
        }
    }

    private val store = MemoryStore()
    private val fetcher = QueueFetcher()
    /**
     * Milliseconds; the clock lambda reads this var, so tests advance time by adding to it.
     */
    private var now = 1_000_000L
    private val client = ClientInfo("Android", "14", "Pixel 8", "hw-1", "2.3.4")
    /**
     * The same store is passed twice, once for each interface.
     */
    private val coordinator = SubscriptionCoordinator(
        store, fetcher, store, Brand("VIPVPN", "vipvpn", "vip-marker", "https://brand.example"), { client }, { now },
    )

    private val servers = """[ {"remarks": "A", "port": 1},
        {"remarks": "B", "port": 2} ]"""

    /**
     * Queues exactly one result, then runs one refresh to completion.
     */
    private fun refresh(result: FetchResult): SubscriptionState {
        fetcher.results += result
        return runBlocking { coordinator.refresh() }
    }

    private fun load(body: String, headers: Map<String, String> = emptyMap()): SubscriptionState {
        coordinator.acceptManualUrl("https://sub.example/u/1")
        return refresh(FetchResult.Success(body, headers))
    }

    @Test
    fun acceptDeepLinkStoresUnfetchedSnapshotAndResetsSelection() {
        // A link with another scheme returns null and leaves the store untouched.
        assertNull(coordinator.acceptDeepLink("other://add/https%3A%2F%2Fsub.example%2Fu"))
        assertNull(store.snapshot)

        store.selectedRemarks = "old"
        // An accepted link saves a snapshot holding only the URL. That state restores as
        // NotLoaded, is due for refresh at once and clears the old selection.
        assertEquals("https://sub.example/u", coordinator.acceptDeepLink("vipvpn://add/https%3A%2F%2Fsub.example%2Fu"))
        assertEquals(SubscriptionSnapshot(url = "https://sub.example/u"), store.snapshot)
        assertEquals(SubscriptionState.NotLoaded, coordinator.restore())
        assertTrue(coordinator.isRefreshDue())
        assertNull(coordinator.getSelectedRemarks())
    }

    @Test
    fun requestGoesToJsonEndpointWithClientHeaders() {
        // A typed URL is stored without its /json suffix, and the request adds one back.
        assertEquals("https://sub.example/u/1", coordinator.acceptManualUrl("https://sub.example/u/1/json/"))
        refresh(FetchResult.Success(servers, emptyMap()))
        // A deep link keeps its /json suffix; the request must not append a second one.
        coordinator.acceptDeepLink("vipvpn://add/https%3A%2F%2Fsub.example%2Fu%2F2%2Fjson")
        refresh(FetchResult.Success(servers, emptyMap()))

        // Each request ends in exactly one /json, whichever way the URL came in.
        assertEquals(listOf("https://sub.example/u/1/json", "https://sub.example/u/2/json"), fetcher.calls.map { it.first })
        // The User-Agent is built from the brand name, app version, OS, OS version and brand
        // marker, and each other header carries one ClientInfo field.
        val expected = mapOf(
            "User-Agent" to "VIPVPN/2.3.4 (Android 14; vip-marker)",
            "x-hwid" to "hw-1",
            "x-device-os" to "Android",
            "x-ver-os" to "14",
            "x-device-model" to "Pixel 8",
        )
        assertEquals(expected, fetcher.calls[0].second)
    }

    @Test
    fun refreshParsesServersStubAndMalformedBodies() {
        val headers = mapOf("subscription-userinfo" to "upload=1; download=2; total=1000")
        val ready = load(servers, headers) as SubscriptionState.Ready
        assertEquals(listOf("A", "B"), ready.servers.map { it.remarks })
        assertEquals(1000L, ready.info.totalBytes)
        // usedBytes is upload plus download: 1 + 2 = 3.
        assertEquals(3L, ready.info.usedBytes)

        // A body that is not JSON is trimmed and becomes the error message, together with the info
        // from the headers.
        assertEquals(
            SubscriptionState.Error("Подписка истекла", SubscriptionInfo(totalBytes = 5)),
            refresh(FetchResult.Success("  Подписка истекла\n", mapOf("subscription-userinfo" to "total=5"))),
        )
        val broken = refresh(FetchResult.Success("[{", emptyMap())) as SubscriptionState.Error
        assertTrue(broken.message, broken.message.startsWith("Ответ подписки не разобран: "))
        // Entries without a string remarks are skipped, and when none is left the response counts
        // as not parsed.
        assertEquals(
            SubscriptionState.Error("Ответ подписки не разобран: нет конфигураций с remarks", SubscriptionInfo()),
            refresh(FetchResult.Success("""[{"name": "x"}, 1, {"remarks": 5}]""", emptyMap())),
        )
    }

    @Test
    fun refreshFailureKeepsStoredBodyOrReportsError() {
        coordinator.acceptManualUrl("https://sub.example/u/1")
        // With no body fetched before, a failed fetch is reported with its reason.
        assertEquals(
            SubscriptionState.Error("Не удалось получить подписку: timeout"),
            refresh(FetchResult.Failure("timeout")),
        )

        val ready = refresh(FetchResult.Success(servers, emptyMap()))
        now += 13 * 3_600_000L
        // 13 hours after a success, a failure returns the stored Ready unchanged. fetchedAtMillis
        // stays at 1_000_000, so 13 hours exceeds the default 12 and refresh stays due.
        assertEquals(ready, refresh(FetchResult.Failure("timeout")))
        assertEquals(1_000_000L, store.snapshot?.fetchedAtMillis)
        assertTrue(coordinator.isRefreshDue())
    }

    @Test
    fun tunnelConfigFollowsSelectionWithFirstServerFallback() {
        // No config exists before a URL is stored or while the URL is still unfetched.
        assertNull(coordinator.tunnelConfig())
        coordinator.acceptManualUrl("https://sub.example/u/1")
        assertNull(coordinator.tunnelConfig())

        refresh(FetchResult.Success(servers, emptyMap()))
        // Without a selection, the first server is used, written back as compact JSON.
        assertEquals("""{"remarks":"A","port":1}""", coordinator.tunnelConfig())
        coordinator.select("B")
        assertEquals("""{"remarks":"B","port":2}""", coordinator.tunnelConfig())
        // A selection no longer in the list falls back to the first server.
        coordinator.select("gone")
        assertEquals("""{"remarks":"A","port":1}""", coordinator.tunnelConfig())

        // A notice body replaces the server list, so no config is left.
        refresh(FetchResult.Success("Подписка истекла", emptyMap()))
        assertNull(coordinator.tunnelConfig())
    }

    @Test
    fun refreshIsDueAfterUpdateInterval() {
        // With no subscription stored, nothing is due.
        assertFalse(coordinator.isRefreshDue())

        load(servers)
        assertFalse(coordinator.isRefreshDue())
        // Exactly 12 hours after the fetch, refresh becomes due.
        now += 12 * 3_600_000L
        assertTrue(coordinator.isRefreshDue())

        // The interval header shortens the period to one hour, which is due at 3_600_000 ms but
        // not 1 ms earlier.
        load(servers, mapOf("profile-update-interval" to "1"))
        now += 3_600_000L - 1
        assertFalse(coordinator.isRefreshDue())
        now += 1
        assertTrue(coordinator.isRefreshDue())
    }

    @Test
    fun deleteClearsSnapshotAndSelection() {
        load(servers)
        coordinator.select("B")

        coordinator.delete()
        // After delete, restore gives None, not NotLoaded, because no URL is left.
        assertEquals(SubscriptionState.None, coordinator.restore())
        assertNull(coordinator.getSelectedRemarks())
        // Without a stored URL refresh has nothing to request.
        assertEquals(SubscriptionState.None, runBlocking { coordinator.refresh() })
        // Only the fetch from load was made; the refresh after delete requested nothing.
        assertEquals(1, fetcher.calls.size)
    }
}
