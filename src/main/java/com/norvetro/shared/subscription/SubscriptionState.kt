/*
 * Closed set of subscription states, where only Ready holds the server list together with the
 * subscription info.
 */
package com.norvetro.shared.subscription

/**
 * Subscription feature state.
 */
sealed interface SubscriptionState {
    data object None : SubscriptionState

    data object NotLoaded : SubscriptionState

    data object Updating : SubscriptionState

    data class Ready(
        val servers: List<SubscriptionServer>,
        val info: SubscriptionInfo,
    ) : SubscriptionState

    /**
     * info defaults to null, so an error can be reported with or without subscription details.
     */
    data class Error(val message: String, val info: SubscriptionInfo? = null) : SubscriptionState
}
