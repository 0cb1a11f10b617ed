package com.norvetro.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import com.norvetro.shared.subscription.SubscriptionState
import com.norvetro.shared.tunnel.TunnelState
import com.norvetro.stubs.NorvetroEngine
import com.norvetro.stubs.SubscriptionPanel
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.URLEncoder

/** A TV: television UI mode, landscape 960x540 dp. */
const val TV = "w960dp-h540dp-land-television"

/** One tunnel config as the panel lists it (compact, as the app hands it to the engine). */
fun server(remarks: String) = """{"remarks":"$remarks","outbounds":[{"protocol":"vless","tag":"$remarks"}]}"""

/**
 * The configs are joined with commas inside brackets. For example, servers("A", "B") gives
 * [{…"A"…},{…"B"…}].
 */
fun servers(vararg remarks: String) = remarks.joinToString(",", "[", "]") { server(it) }

fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse("vipvpn://add/" + URLEncoder.encode(url, "UTF-8")))

/** Sets the answer of the subscription-panel stand-in serving this folder. */
fun TemporaryFolder.answer(body: String, headers: String? = null) {
    // "body" is always rewritten. "headers" is written only when given; otherwise the previous
    // answer's headers stay.
    File(root, "body").writeText(body)
    headers?.let { File(root, "headers").writeText(it) }
}

/** Starts the subscription-panel stand-in on this folder, listing three servers by default. */
fun TemporaryFolder.panel(body: String = servers("Нидерланды", "Германия", "Финляндия"), headers: String = ""): SubscriptionPanel {
    answer(body, headers)
    return SubscriptionPanel(root).start()
}

/**
 * The user and Android around MainActivity under Robolectric: the user taps, types, restarts the
 * app and taps the tile; after each step Android's part is played ([settle]): the VPN consent is
 * answered, a service the app started is created and run, an activity the app started is reported.
 */
class Device(private val compose: ComposeTestRule, private val grantConsent: Boolean = true) {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This stays null until launch, so current throws if read before then.
     */
    private var activity: ActivityController<MainActivity>? = null
    private var vpn: NorveTroVpnService? = null
    /**
     * Counts every start command, and also provides the next startId.
     */
    private var startId = 0

    /** How many start commands the VPN service got. */
    val serviceStarts: Int get() = startId

    /** Activities the app started for the user (links), as "ACTION data". */
    val opened = mutableListOf<String>()
    val current: MainActivity get() = activity!!.get()

    init {
        // A new device: nothing survives from an earlier run in this JVM.
        TunnelStateHolder.state.value = TunnelState.Disconnected
        NorvetroEngine.reset()
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        // setup() runs create, start and resume. settle() then plays out any consent, service
        // start or activity start.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
        settle()
    }

    /** Closes the activity and starts it again from the launcher. */
    fun restart() {
        // The activity runs all the way to destroy, so the next launch is a cold start that sees
        // only stored state.
        activity?.pause()?.stop()?.destroy()
        launch()
    }

    /** Android hands a new intent to the running singleTop activity. */
    fun deliver(intent: Intent) {
        activity!!.newIntent(intent)
        settle()
    }

    fun tapTile() {
        Robolectric.setupService(VpnTileService::class.java).onClick()
        settle()
    }

    fun tap(text: String) {
        compose.onAllNodesWithText(text).onLast().performClick()
        settle()
    }

    fun type(text: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        settle()
    }

    /** Starts a service intent the way Android does: one instance, created on first start. */
    fun startService(intent: Intent) {
        // The live instance is reused as Android would. A new one is built only after the previous
        // one stopped itself.
        val service = vpn ?: Robolectric.buildService(NorveTroVpnService::class.java, intent).create().get().also { vpn = it }
        service.onStartCommand(intent, 0, ++startId)
        shadowOf(Looper.getMainLooper()).idle()
        // Under Robolectric, stopSelf only marks the shadow. Destroying the service here is what
        // lets the next start build a fresh one.
        if (shadowOf(service).isStoppedBySelf) {
            service.onDestroy()
            vpn = null
        }
    }

    fun settle() {
        val consents = mutableListOf<Intent>()
        // This loops until nothing is pending, because each handled item may start more (a granted
        // consent leads to a service start).
        while (true) {
            // A fetch runs off the main thread and hands its result back through the main looper.
            compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle().let { !refreshing() } }
            compose.waitForIdle()
            val forResult = shadowOf(current).nextStartedActivityForResult
            // Every started activity is listed here too; only the consent asks for a result.
            if (forResult != null && forResult.requestCode >= 0) {
                consents += forResult.intent
                // Because prepare now returns null, the app's next VpnService.prepare sees consent
                // as already given.
                if (grantConsent) ShadowVpnService.setPrepareResult(null)
                shadowOf(current).receiveResult(forResult.intent, if (grantConsent) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
                continue
            }
            val started = shadowOf(app).nextStartedActivity
            // Activities are handled first. A service is looked at only when no activity is
            // pending.
            val service = if (started == null) shadowOf(app).nextStartedService else null
            when {
                // The consent intent also appears among started activities. It was already
                // answered above.
                started != null && consents.any { it.filterEquals(started) } -> Unit
                // An intent MainActivity starts for itself (a link or the tile) is delivered as
                // onNewIntent to the singleTop instance.
                started?.component?.className == MainActivity::class.java.name -> deliver(started!!)
                started != null -> opened += "${started.action} ${started.dataString}"
                service?.component?.className == NorveTroVpnService::class.java.name -> startService(service!!)
                // The loop returns only when neither an activity nor a service is pending. A
                // service of another class is dropped and the loop repeats.
                service == null -> return
            }
        }
    }

    /** Whether the activity waits for the subscription server (a fetch runs off the main thread). */
    private fun refreshing(): Boolean {
        // This reads the Compose state behind MainActivity's `subscription` property through its
        // delegate field name, so renaming the property breaks this.
        val field = MainActivity::class.java.getDeclaredField("subscription\$delegate").apply { isAccessible = true }
        return (field.get(current) as State<*>).value == SubscriptionState.Updating
    }

    /** The texts on screen, one entry per element, "(недоступно)" marking a disabled one. */
    fun screen(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes().map { node ->
            val text = node.config[SemanticsProperties.Text].joinToString(" ")
            if (SemanticsProperties.Disabled in node.config) "$text (недоступно)" else text
        } + compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().map { "[поле] " + it.config[SemanticsProperties.EditableText] }
}
