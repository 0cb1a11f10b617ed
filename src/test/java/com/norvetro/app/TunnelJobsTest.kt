/*
 * Robolectric tests that drive the app through the Device helper: it launches or delivers a
 * subscription link served from a panel in a temporary folder, taps labels and reads the screen
 * text. The tests then check three things: the shared TunnelStateHolder, the config that the
 * NorvetroEngine shadow records as running, and how often the VPN service was started.
 */
package com.norvetro.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.norvetro.shared.tunnel.TunnelState
import com.norvetro.stubs.NorvetroEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 7, 8 and 12: connecting, switching servers and the Quick Settings tile. */
@RunWith(RobolectricTestRunner::class)
class TunnelJobsTest {
    /**
     * The empty rule launches no activity, so each test calls launch on Device itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Gives each test a fresh directory for the panel's files, deleted afterwards.
     */
    @get:Rule val folder = TemporaryFolder()

    @Test fun connectRunsChosenServerAndDisconnectStops() {
        val device = Device(compose)
        device.launch(link(folder.panel().url))
        device.tap("Подключить")
        assertTrue(device.screen().containsAll(listOf("ПОДКЛЮЧЕНО", "Отключить")))
        // No server was tapped, so this is the config the app picks by itself for this
        // subscription.
        assertEquals(server("Нидерланды"), NorvetroEngine.runningConfig())

        device.tap("Отключить")
        assertTrue(device.screen().containsAll(listOf("НЕ ПОДКЛЮЧЕНО", "Подключить")))
        // Disconnecting must both reset the shared state and make the engine shadow forget the
        // running config.
        assertEquals(TunnelState.Disconnected, TunnelStateHolder.state.value)
        assertNull(NorvetroEngine.runningConfig())
    }

    @Test fun refusedConsentShowsError() {
        // With consent refused, the service must never be started, which serviceStarts counts.
        val device = Device(compose, grantConsent = false)
        device.launch(link(folder.panel().url))
        device.tap("Подключить")
        assertTrue(device.screen().containsAll(listOf("ОШИБКА", "Пользователь отклонил разрешение VPN")))
        assertEquals(0, device.serviceStarts)
    }

    @Test fun engineErrorShowsItsMessage() {
        val device = Device(compose).apply { launch() }
        // The engine shadow's start rejects anything that is not a JSON object and returns the
        // parse error, which becomes the Failed message.
        device.startService(Intent(device.current, NorveTroVpnService::class.java).putExtra("xrayConfig", "not json"))
        device.settle()
        // The cast fails the test if the state is anything but Failed.
        val failed = TunnelStateHolder.state.value as TunnelState.Failed
        assertTrue(failed.message.isNotBlank())
        assertTrue(device.screen().containsAll(listOf("ОШИБКА", failed.message)))
        assertNull(NorvetroEngine.runningConfig())
    }

    @Test @Config(qualifiers = TV)
    fun switchingServerWhileConnectedRestartsTunnel() {
        val device = Device(compose)
        device.launch(link(folder.panel().url))
        device.tap("Подключить")
        // Tapping a server while connected restarts the tunnel, so the service is started a second
        // time.
        device.tap("Германия")
        assertEquals(TunnelState.Connected, TunnelStateHolder.state.value)
        assertEquals(server("Германия"), NorvetroEngine.runningConfig())
        assertEquals(2, device.serviceStarts)
    }

    @Test fun tileConnectsWhenConfigExistsAndTunnelIsDown() {
        val device = Device(compose).apply { launch() }
        // Without a stored subscription the tile has nothing to connect to.
        device.tapTile()
        assertEquals(TunnelState.Disconnected, TunnelStateHolder.state.value)

        // deliver hands the link to the already launched app instead of launching again.
        device.deliver(link(folder.panel().url))
        device.tapTile()
        assertEquals(TunnelState.Connected, TunnelStateHolder.state.value)
        assertEquals(server("Нидерланды"), NorvetroEngine.runningConfig())
        // A tap while connected must not start the service again, so the count stays at one.
        device.tapTile()
        assertEquals(1, device.serviceStarts)
    }
}
