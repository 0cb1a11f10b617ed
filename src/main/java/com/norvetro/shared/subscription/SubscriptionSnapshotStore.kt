package com.norvetro.shared.subscription

/**
 * Хранилище текущей подписки. Реализуется платформой.
 */
interface SubscriptionSnapshotStore {
    /**
     * Returns null when no subscription is stored.
     */
    fun load(): SubscriptionSnapshot?

    fun save(snapshot: SubscriptionSnapshot)

    /**
     * After this call, load() is expected to return null.
     */
    fun clear()
}
