package com.norvetro.app

import com.norvetro.shared.tunnel.TunnelState
import kotlinx.coroutines.flow.MutableStateFlow

/** Tunnel state shared by the screen and [NorveTroVpnService]. */
object TunnelStateHolder {
    /**
     * The state starts as Disconnected. It is a single process-wide value, so a new test Device
     * resets it.
     */
    val state = MutableStateFlow<TunnelState>(TunnelState.Disconnected)
}
