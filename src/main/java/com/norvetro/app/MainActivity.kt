/*
 * Hosts the app's screen and drives the VPN tunnel from it. Subscription and selected-server state
 * live in Compose state here, while tunnel state lives in the shared TunnelStateHolder flow that
 * the screen collects. Deep links, manual URL entry and server selection update the subscription
 * through the coordinator. Toggles and connect-flagged intents go through connect, which gets VPN
 * consent before launchService starts the foreground service with the tunnel config. Disconnect
 * sends an action intent to that same service.
 */
package com.norvetro.app

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.norvetro.app.subscription.SubscriptionManager
import com.norvetro.app.subscription.buildBrand
import com.norvetro.shared.subscription.SubscriptionCoordinator
import com.norvetro.shared.subscription.SubscriptionState
import com.norvetro.shared.tunnel.TunnelState
import com.norvetro.ui.ScreenActions
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var subscriptionManager: SubscriptionCoordinator
    private var subscription by mutableStateOf<SubscriptionState>(SubscriptionState.None)
    private var selectedRemarks by mutableStateOf<String?>(null)
    /**
     * Reads and writes go straight to the shared holder, so a change made here reaches the
     * collected screen state as well.
     */
    private var state: TunnelState
        get() = TunnelStateHolder.state.value
        set(value) { TunnelStateHolder.state.value = value }

    /**
     * Declining consent sets Failed, so the state set by connect does not stay at Connecting.
     */
    private val vpnPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                launchService()
            } else {
                state = TunnelState.Failed("Пользователь отклонил разрешение VPN")
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        subscriptionManager = SubscriptionManager.create(this)
        selectedRemarks = subscriptionManager.getSelectedRemarks()
        // A deep link that yields a subscription already starts a refresh, so restoring the stored
        // subscription is skipped in that case.
        if (!handleDeepLink(intent)) restoreSubscription()
        if (intent?.getBooleanExtra(EXTRA_CONNECT, false) == true) connectFromTile()
        val television = isTelevision(this)
        setContent {
            val currentState by TunnelStateHolder.state.collectAsStateWithLifecycle()
            NorveTroScreen(
                currentState, subscription, selectedRemarks,
                ScreenActions(
                    onToggle = { if (currentState is TunnelState.Connected) disconnect() else connect() },
                    onServerSelected = { selectServer(it) },
                    onDeleteSubscription = { deleteSubscription() },
                    // TVs cannot open links, so they get manual URL input instead
                    onOpenSite = if (!television && buildBrand.siteUrl.isNotBlank()) ::openSite else null,
                    onOpenUrl = if (!television) ::openUrl else null,
                    onSubmitSubscriptionUrl = if (television) ::submitSubscriptionUrl else null,
                ),
            )
        }
    }

    private fun openSite() = openUrl(buildBrand.siteUrl)
    private fun openUrl(url: String) {
        // runCatching swallows any exception from startActivity, such as when no app can open the
        // URL.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    private fun submitSubscriptionUrl(raw: String): Boolean {
        // A null result means the URL was rejected, and false reports this back to the screen.
        if (subscriptionManager.acceptManualUrl(raw) == null) return false
        selectedRemarks = null
        refreshSubscription()
        return true
    }

    private fun deleteSubscription() {
        // Any state other than Disconnected, including Connecting or Failed, gets a disconnect
        // before the stored subscription is removed.
        if (state !is TunnelState.Disconnected) disconnect()
        subscriptionManager.delete()
        subscription = SubscriptionState.None
        selectedRemarks = null
    }

    private fun selectServer(remarks: String) {
        subscriptionManager.select(remarks)
        selectedRemarks = remarks
        // An idle tunnel only records the choice. A connected or connecting one is relaunched with
        // the config, which now reflects the new selection.
        if (state is TunnelState.Connected || state is TunnelState.Connecting) {
            state = TunnelState.Connecting
            launchService()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
        if (intent.getBooleanExtra(EXTRA_CONNECT, false)) connectFromTile()
    }

    private fun connectFromTile() {
        // Clears the flag on the activity's own intent, so a recreated activity does not connect
        // again.
        intent?.removeExtra(EXTRA_CONNECT)
        // Nothing happens without a stored config or when already connected.
        if (subscriptionManager.tunnelConfig() != null && state !is TunnelState.Connected) connect()
    }

    private fun handleDeepLink(intent: Intent?): Boolean {
        val url = intent?.dataString ?: return false
        if (subscriptionManager.acceptDeepLink(url) == null) return false
        selectedRemarks = null
        refreshSubscription()
        return true
    }

    private fun restoreSubscription() {
        subscription = subscriptionManager.restore()
        // Refreshes only when a subscription was restored and the coordinator reports a refresh as
        // due.
        if (subscription != SubscriptionState.None && subscriptionManager.isRefreshDue()) refreshSubscription()
    }

    private fun refreshSubscription() {
        // The screen shows Updating at once. The coroutine replaces it with the refresh result and
        // is tied to the activity's lifecycle.
        subscription = SubscriptionState.Updating
        lifecycleScope.launch { subscription = subscriptionManager.refresh() }
    }

    private fun connect() {
        state = TunnelState.Connecting
        // prepare returns null when consent is already held; otherwise it returns the system
        // consent intent to launch.
        val permission = VpnService.prepare(this)
        if (permission != null) vpnPermission.launch(permission) else launchService()
    }

    private fun launchService() {
        // Without a config the state becomes Failed and the method returns before starting the
        // service.
        val config = subscriptionManager.tunnelConfig()
            ?: return run { state = TunnelState.Failed("Подписка не добавлена") }
        startForegroundService(
            Intent(this, NorveTroVpnService::class.java).putExtra(NorveTroVpnService.EXTRA_CONFIG, config),
        )
    }

    private fun disconnect() {
        startService(Intent(this, NorveTroVpnService::class.java).setAction(NorveTroVpnService.ACTION_DISCONNECT))
    }

    companion object {
        /**
         * An intent carrying this extra as true triggers a connect from both onCreate and
         * onNewIntent.
         */
        const val EXTRA_CONNECT = "connect"
    }
}
