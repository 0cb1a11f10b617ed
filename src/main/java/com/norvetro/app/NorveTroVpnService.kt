/*
 * Runs as a foreground VPN service: a start intent with a config builds a TUN interface, hands its
 * descriptor to the Norvetro engine and publishes the outcome through TunnelStateHolder. Every
 * stop, failure or revoke goes through finish, which closes the engine and descriptor, sets the
 * final state and stops the service. The tun field is the only state, and closeTunnel uses it so
 * the engine is stopped at most once per interface.
 */
package com.norvetro.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.norvetro.shared.tunnel.TunnelState
import norvetro.Norvetro

/**
 * Runs the tunnel: the TUN interface from [VpnService.Builder] handed to the engine with the
 * config from the `xrayConfig` extra; [ACTION_DISCONNECT] or a revoke stops it.
 */
class NorveTroVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Disconnect is checked first, so a disconnect intent never starts a tunnel even if it
        // also carries a config.
        if (intent?.action == ACTION_DISCONNECT) {
            stopTunnel()
            return START_NOT_STICKY
        }
        // Without a config nothing starts and the service never enters the foreground.
        val config = intent?.getStringExtra(EXTRA_CONFIG) ?: return START_NOT_STICKY
        startForeground(NOTIFICATION_ID, notification())
        startTunnel(config)
        return START_NOT_STICKY
    }

    override fun onRevoke() = stopTunnel()

    private fun startTunnel(config: String) {
        // A new config replaces the running tunnel.
        closeTunnel()
        // One /32 address and a default route send all IPv4 traffic into the interface; establish
        // returns null when the app is not prepared for VPN, which ends in Failed.
        val fd = Builder()
            .setSession(BuildConfig.BRAND_NAME)
            .addAddress("10.10.14.2", 32)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("1.1.1.1")
            .establish()
            ?: return fail("Не удалось создать VPN-интерфейс")
        tun = fd
        // Engine sockets are passed to protect so their own traffic leaves outside the tunnel
        // instead of looping back into it.
        Norvetro.registerProtector { socket -> protect(socket.toInt()) }
        val error = Norvetro.start(config, fd.fd.toLong())
        if (!error.isNullOrEmpty()) return fail(error)
        TunnelStateHolder.state.value = TunnelState.Connected
    }

    private fun stopTunnel() {
        TunnelStateHolder.state.value = TunnelState.Disconnecting
        finish(TunnelState.Disconnected)
    }

    private fun fail(message: String) = finish(TunnelState.Failed(message))

    private fun finish(state: TunnelState) {
        closeTunnel()
        TunnelStateHolder.state.value = state
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun closeTunnel() {
        val fd = tun ?: return
        Norvetro.stop()
        fd.close()
        tun = null
    }

    private fun notification(): Notification {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, BuildConfig.BRAND_NAME, NotificationManager.IMPORTANCE_LOW),
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_tile_vpn)
            .setContentTitle(BuildConfig.BRAND_NAME)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_DISCONNECT = "com.norvetro.app.DISCONNECT"
        const val EXTRA_CONFIG = "xrayConfig"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1
    }
}
