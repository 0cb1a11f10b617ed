/*
 * Picks the TV or phone layout for the device and passes it the tunnel and subscription state, the
 * chosen server's remarks and the user actions, plus the brand name, site address and art of this
 * build.
 */
package com.norvetro.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.norvetro.app.subscription.buildBrand
import com.norvetro.shared.subscription.SubscriptionState
import com.norvetro.shared.tunnel.TunnelState
import com.norvetro.ui.PhoneScreen
import com.norvetro.ui.ScreenActions
import com.norvetro.ui.TvScreen

/** The app's screen: [TvScreen] on a TV, [PhoneScreen] elsewhere, with this build's brand art. */
@Composable
fun NorveTroScreen(
    state: TunnelState,
    subscription: SubscriptionState,
    selectedRemarks: String?,
    actions: ScreenActions,
) {
    val context = LocalContext.current
    val visuals = remember { BrandAssets.visuals(context) }
    // Read again on every recomposition and passed down in whole seconds, so anything shown from
    // it is only as fresh as the last recomposition.
    val nowUnixSeconds = System.currentTimeMillis() / 1000
    if (isTelevision(context)) {
        TvScreen(visuals, buildBrand.name, buildBrand.siteUrl, state, subscription, selectedRemarks, nowUnixSeconds, actions)
    } else {
        PhoneScreen(visuals, buildBrand.name, buildBrand.siteUrl, state, subscription, selectedRemarks, nowUnixSeconds, actions)
    }
}
