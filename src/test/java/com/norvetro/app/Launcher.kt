/*
 * Runs MainActivity through Device as set by system properties: an optional SubscriptionPanel
 * served from a folder, TV qualifiers, the consent answer, a launch link and a |-separated list of
 * steps. After the launch and after each step it prints the on-screen texts, opened links and
 * tunnel state, then saves a PNG of all windows.
 */
package com.norvetro.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.norvetro.stubs.SubscriptionPanel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android would and walks it as a user would (see README):
 * `mvn -B -q test -Dtest=Launcher [-Dtv=true] [-Dpanel=stubs/panel] [-Dlink=vipvpn://add/{panel}]
 * [-Dconsent=deny] [-Dsteps="tap:Подключить|type:{panel}|restart|tile"] [-Dpng=target/screen.png]`.
 * `{panel}` stands for the URL of the subscription-panel stand-in started from the given folder.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun launch() {
        val panel = System.getProperty("panel")?.let { SubscriptionPanel(File(it)).start() }
        // With no panel, {panel} stays in the text unchanged.
        fun fill(value: String) = value.replace("{panel}", panel?.url ?: "{panel}")
        // Qualifiers are set before the activity is built, so it starts in the TV configuration.
        if (System.getProperty("tv") == "true") RuntimeEnvironment.setQualifiers(TV)
        val device = Device(compose, grantConsent = System.getProperty("consent") != "deny")
        val link = System.getProperty("link")
        device.launch(if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(fill(link))))
        report(device, "start")
        System.getProperty("steps").orEmpty().split('|').filter { it.isNotBlank() }.forEach { step ->
            runCatching {
                when {
                    step.startsWith("tap:") -> device.tap(fill(step.removePrefix("tap:")))
                    step.startsWith("type:") -> device.type(fill(step.removePrefix("type:")))
                    step == "restart" -> device.restart()
                    step == "tile" -> device.tapTile()
                    else -> error("unknown step")
                }
            }.onFailure { println("  !! $step: ${it.message?.lineSequence()?.take(3)?.joinToString(" ")}") }
            report(device, step)
        }
        // Moves the Compose test clock on five seconds and waits for idle before the windows are
        // drawn.
        compose.mainClock.advanceTimeBy(5_000)
        compose.waitForIdle()
        ScreenShot.shot(device.current, System.getProperty("png") ?: "target/screen.png")
        panel?.close()
    }

    private fun report(device: Device, step: String) {
        println("===== $step =====")
        device.screen().forEach { println("  $it") }
        device.opened.forEach { println("  >> открыто: $it") }
        // Cleared after printing, so each report lists only the links opened since the previous
        // one.
        device.opened.clear()
        println("  tunnel: ${TunnelStateHolder.state.value}")
    }
}
