/*
 * Three possible outcomes of subscription parsing; being sealed, a `when` over them can be
 * exhaustive.
 */
package com.norvetro.shared.subscription

sealed interface SubscriptionParseResult {
    data class Servers(val servers: List<SubscriptionServer>) : SubscriptionParseResult

    data class Stub(val message: String) : SubscriptionParseResult

    data class Malformed(val details: String) : SubscriptionParseResult
}
