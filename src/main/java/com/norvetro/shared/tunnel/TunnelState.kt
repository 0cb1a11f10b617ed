/*
 * Closed set of tunnel connection states, where only Failed carries data, its message.
 */
package com.norvetro.shared.tunnel

sealed interface TunnelState {
    data object Disconnected : TunnelState
    data object Connecting : TunnelState
    data object Connected : TunnelState
    data object Disconnecting : TunnelState
    data class Failed(val message: String) : TunnelState
}
