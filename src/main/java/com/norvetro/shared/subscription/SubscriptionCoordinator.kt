package com.norvetro.shared.subscription

/**
 * Координатор подписок: deep link/URL-ввод, запрос, парсинг, обновление по TTL,
 * fallback выбора. Для старта туннеля отдаёт [tunnelConfig].
 */
class SubscriptionCoordinator(
    private val store: SubscriptionSnapshotStore,
    private val fetcher: SubscriptionFetcher,
    private val selection: SelectionStore,
    private val brand: Brand,
    private val clientInfo: () -> ClientInfo,
    private val nowEpochMillis: () -> Long,
) {
    /** Выбранный пользователем id (remarks). */
    fun getSelectedRemarks(): String? = selection.selectedRemarks

    /** Выбор ветки; сбрасывается при смене подписки. */
    fun select(remarks: String) {
        selection.selectedRemarks = remarks
    }

    /**
     * Fallback выбора: если сохранённого remarks нет в списке — берётся первый.
     */
    fun selectedServer(servers: List<SubscriptionServer>): SubscriptionServer? {
        // A null or removed selection matches nothing, so the first server is used.
        val selected = servers.firstOrNull { it.remarks == selection.selectedRemarks }
        return selected ?: servers.firstOrNull()
    }

    /**
     * config.json выбранной ветки, нормализованный. Пусто — если ветки нет (Stub/не обновлялось).
     */
    fun tunnelConfig(): String? {
        val snapshot = store.load() ?: return null
        val body = snapshot.body ?: return null
        // A Stub or Malformed body yields no tunnel config, the same as no snapshot.
        val parsed = SubscriptionParser.parse(body) as? SubscriptionParseResult.Servers ?: return null
        val selected = selectedServer(parsed.servers) ?: return null
        return XrayConfigNormalizer.normalize(selected.configJson, snapshot.headers)
    }

    /** Принимает deep link `{scheme}://add/<encoded>`; новый URL → selection сброшен. */
    fun acceptDeepLink(raw: String): String? =
        SubscriptionDeepLink.parse(raw, brand.deepLinkScheme)?.also { replaceSubscription(it) }

    /** Принимает URL, введённый вручную; новый URL → selection сброшен. */
    fun acceptManualUrl(raw: String): String? =
        SubscriptionUrlInput.parse(raw, brand.deepLinkScheme)?.also { replaceSubscription(it) }

    /**
     * Resetting the selection stops remarks from an old subscription matching a server in the new
     * one.
     */
    private fun replaceSubscription(url: String) {
        // Новый источник: сохраняется только URL, тело и заголовки — после refresh().
        store.save(SubscriptionSnapshot(url = url))
        selection.selectedRemarks = null
    }

    /** Снапшот и выбор сбрасываются. */
    fun delete() {
        store.clear()
        selection.selectedRemarks = null
    }

    /** Состояние для холодного старта — из последнего сохранённого снапшота. */
    fun restore(): SubscriptionState = store.load()?.let { toState(it) } ?: SubscriptionState.None

    /** Пора ли обновлять; без снапшота — нет. */
    fun isRefreshDue(): Boolean = store.load()?.isRefreshDue(nowEpochMillis()) == true

    /**
     * Обновление: при ошибке запроса остаётся последний сохранённый ответ,
     * а если его нет — Error.
     */
    suspend fun refresh(): SubscriptionState {
        // Without a saved URL there is nothing to request; the state stays None.
        val stored = store.load() ?: return SubscriptionState.None
        val result = fetcher.fetch(SubscriptionRequest.url(stored.url), SubscriptionRequest.headers(brand, clientInfo()))
        return when (result) {
            is FetchResult.Failure ->
                if (stored.body != null) {
                    // A failed request keeps the old body and its fetch time, so isRefreshDue
                    // stays true and the next check retries.
                    toState(stored)
                } else {
                    // Only reached when nothing was ever loaded for this URL.
                    SubscriptionState.Error("Не удалось получить подписку: ${result.message}")
                }
            is FetchResult.Success -> toState(stored.copy(fetchedAtMillis = nowEpochMillis(), body = result.body, headers = result.headers).also(store::save))
        }
    }

    /**
     * A snapshot with a URL but no body (just replaced) is NotLoaded, not an error.
     */
    private fun toState(snapshot: SubscriptionSnapshot): SubscriptionState {
        val body = snapshot.body ?: return SubscriptionState.NotLoaded
        return when (val parsed = SubscriptionParser.parse(body)) {
            is SubscriptionParseResult.Servers -> SubscriptionState.Ready(parsed.servers, snapshot.info)
            is SubscriptionParseResult.Stub -> SubscriptionState.Error(parsed.message, snapshot.info)
            is SubscriptionParseResult.Malformed ->
                SubscriptionState.Error("Ответ подписки не разобран: ${parsed.details}", snapshot.info)
        }
    }
}
