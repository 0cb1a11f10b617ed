/*
 * Compose building blocks for a VPN-style connection screen: brand backdrop, header and launch
 * splash, an animated tunnel indicator, status text, the connect/disconnect button, subscription
 * details with delete confirmation, and a Material theme built from brand colors. Plain functions
 * such as statusLine, ctaEnabled, infoOrNull and subscriptionInfoLines turn a TunnelState and a
 * SubscriptionState into text, flags and lines. The composables render those results in BrandTheme
 * colors converted with toColor. Tunnel state generally outranks subscription state when choosing
 * what to show. No state is shared between components; the splash and the delete button each keep
 * their own remembered flag.
 */
package com.norvetro.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvetro.shared.branding.BrandTheme
import com.norvetro.shared.subscription.SubscriptionInfo
import com.norvetro.shared.subscription.SubscriptionState
import com.norvetro.shared.tunnel.TunnelState

import kotlinx.coroutines.delay

/**
 * Time in milliseconds the splash stays fully visible before its fade starts; delay takes a Long.
 */
private const val SPLASH_HOLD_MS = 1_000L
/**
 * Duration in milliseconds of the splash fade-out; tween takes an Int, so this is not a Long like
 * the hold time.
 */
private const val SPLASH_DISSOLVE_MS = 400
/**
 * Duration in milliseconds of every color crossfade in StateIndicator when the tunnel or
 * subscription state changes.
 */
private const val COLOR_TRANSITION_MS = 400

/** Full-screen brand background: the theme color with the optional backdrop image cropped over it. */
@Composable
fun BrandBackdrop(visuals: BrandVisuals, modifier: Modifier = Modifier) {
  // The theme color is painted first so it shows when there is no backdrop; with ContentScale.Crop
  // the image fills the whole box and the overflow on one axis is trimmed.
  Box(modifier = modifier.fillMaxSize().background(visuals.theme.background.toColor())) {
    visuals.backdrop?.let {
      Image(
          bitmap = it,
          contentDescription = null,
          contentScale = ContentScale.Crop,
          modifier = Modifier.fillMaxSize(),
      )
    }
  }
}

/** Brand mark: the logo image, or the title set in the primary color. */
@Composable
fun BrandHeader(visuals: BrandVisuals, brandName: String, height: Dp, modifier: Modifier = Modifier) {
  // Read once into a local so the null check and the uses below all see the same bitmap.
  val logo = visuals.logo
  if (logo != null) {
    // aspectRatio from the bitmap keeps the logo undistorted at the fixed height, so a 400x100
    // logo shown at 40.dp becomes 160.dp wide.
    Image(
        bitmap = logo,
        contentDescription = brandName,
        modifier = modifier.height(height).aspectRatio(logo.width.toFloat() / logo.height),
    )
  } else {
    // The fallback text size takes 70% of the height's dp value as sp, so a 40.dp header gives
    // 28.sp text.
    Text(
        text = brandName.uppercase(),
        color = visuals.theme.primary.toColor(),
        fontSize = (height.value * 0.7f).sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 5.sp,
        modifier = modifier,
    )
  }
}

/** One-second launch splash over the brand backdrop, dissolving away once shown. */
@Composable
fun BrandSplash(visuals: BrandVisuals, logoWidthFraction: Float = 0.8f) {
  // The launch logo falls back to the regular logo; when both are null the splash starts hidden
  // and is never shown.
  val launchLogo = visuals.launchLogo ?: visuals.logo
  // remember keeps the flag across recompositions, so the initial value is computed only on first
  // composition.
  var visible by remember { mutableStateOf(launchLogo != null) }
  // With the Unit key the effect runs once per entry into composition; if the splash started
  // hidden it does nothing and never waits.
  LaunchedEffect(Unit) {
    if (visible) {
      delay(SPLASH_HOLD_MS)
      // Clearing the flag starts the exit fade, so the splash lasts about 1,000 ms plus 400 ms in
      // total.
      visible = false
    }
  }
  AnimatedVisibility(
      visible = visible,
      exit = fadeOut(tween(SPLASH_DISSOLVE_MS)),
  ) {
    Box(modifier = Modifier.fillMaxSize()) {
      BrandBackdrop(visuals)
      // fillMaxWidth(logoWidthFraction) makes the logo that share of the screen width (80% by
      // default), and FillWidth scales its height to match.
      if (launchLogo != null) {
        Image(
            bitmap = launchLogo,
            contentDescription = null,
            contentScale = ContentScale.FillWidth,
            modifier = Modifier.align(Alignment.Center).fillMaxWidth(logoWidthFraction),
        )
      }
    }
  }
}

/** Connection indicator: solid core + ring (a spinning arc while busy) + glow, colored per state. */
@Composable
fun StateIndicator(theme: BrandTheme, state: TunnelState, subscriptionUpdating: Boolean, size: Dp = 96.dp) {
  // A disconnected tunnel with a subscription update in progress is drawn as busy in the
  // connecting color, so the arc spins while servers load.
  val disconnectedUpdating = state is TunnelState.Disconnected && subscriptionUpdating
  val busy = state is TunnelState.Connecting || state is TunnelState.Disconnecting || disconnectedUpdating
  // Checked top-down, so the update case wins over Disconnected; Disconnecting shares the
  // connecting color, and any state not listed gets the disconnected color.
  val stateColor =
      when {
        disconnectedUpdating -> theme.stateConnecting
        state is TunnelState.Connected -> theme.stateConnected
        state is TunnelState.Connecting -> theme.stateConnecting
        state is TunnelState.Disconnecting -> theme.stateConnecting
        state is TunnelState.Failed -> theme.stateError
        else -> theme.stateDisconnected
      }.toColor()

  // Inactive means disconnected and idle: the core dims to 55% alpha, the ring to 35%, and the
  // glow fades out completely.
  val inactive = state is TunnelState.Disconnected && !subscriptionUpdating
  val core by animateColorAsState(
      targetValue = stateColor.copy(alpha = if (inactive) 0.55f else 1f),
      animationSpec = tween(COLOR_TRANSITION_MS),
      label = "coreColor",
  )
  // A busy ring is drawn at full alpha so the spinning arc stands out; a static ring is 90% alpha,
  // or 35% when inactive.
  val ring by animateColorAsState(
      targetValue = if (busy) stateColor else stateColor.copy(alpha = if (inactive) 0.35f else 0.9f),
      animationSpec = tween(COLOR_TRANSITION_MS),
      label = "ringColor",
  )
  val glow by animateColorAsState(
      targetValue = stateColor.copy(alpha = if (inactive) 0f else 0.3f),
      animationSpec = tween(COLOR_TRANSITION_MS),
      label = "glowColor",
  )
  // Linear easing over 1,800 ms keeps the rotation at constant speed with no slowdown at the 360°
  // wrap; the angle is read only while busy.
  val transition = rememberInfiniteTransition(label = "spin")
  val spin by
      transition.animateFloat(
          initialValue = 0f,
          targetValue = 360f,
          animationSpec = infiniteRepeatable(tween(1800, easing = LinearEasing)),
          label = "spinAngle",
      )

  Canvas(modifier = Modifier.size(size)) {
    // this.size is the canvas size in pixels, not the size parameter; for a square canvas the glow
    // fills the whole radius, the core 36% of it and the ring sits at 62%.
    val radius = this.size.minDimension / 2f
    drawCircle(
        brush = Brush.radialGradient(listOf(glow, glow.copy(alpha = 0f))),
        radius = radius,
    )
    drawCircle(color = core, radius = radius * 0.36f)
    // The ring stroke is 1/32 of the requested size, so the default 96.dp gives a 3.dp stroke
    // converted to pixels.
    val ringStroke = Stroke(width = (size / 32f).toPx())
    val ringPx = radius * 0.62f
    if (busy) {
      // The arc is a fixed 110° sweep starting at 0°; rotating the canvas by the animated angle is
      // what makes it spin.
      rotate(spin, pivot = center) {
        // The arc's bounds are a square of side 2×ringPx centered on the canvas, so it follows the
        // same circle as the static ring and switching to busy keeps the geometry.
        drawArc(
            color = ring,
            startAngle = 0f,
            sweepAngle = 110f,
            useCenter = false,
            topLeft = Offset(center.x - ringPx, center.y - ringPx),
            size = Size(ringPx * 2, ringPx * 2),
            style = ringStroke,
        )
      }
    } else {
      drawCircle(color = ring, radius = ringPx, style = ringStroke)
    }
  }
}

/** Title and optional subtitle for the current tunnel and subscription state. */
fun statusLine(state: TunnelState, subscription: SubscriptionState): StatusLine =
    when {
      // Failed, Connected, Connecting and Disconnecting are checked first, so they hide the
      // subscription state entirely; only other tunnel states reach the subscription checks. The
      // two lines built with true as a third argument are the ones StatusText shows in the error
      // color.
      state is TunnelState.Failed -> StatusLine("ОШИБКА", state.message, true)
      state is TunnelState.Connected -> StatusLine("ПОДКЛЮЧЕНО", "Соединение защищено")
      state is TunnelState.Connecting -> StatusLine("ПОДКЛЮЧЕНИЕ…", null)
      state is TunnelState.Disconnecting -> StatusLine("ОТКЛЮЧЕНИЕ…", null)
      subscription is SubscriptionState.None ->
          StatusLine("НЕ ПОДКЛЮЧЕНО", "Добавьте подписку по ссылке с сайта")
      subscription is SubscriptionState.NotLoaded ->
          StatusLine("НЕ ПОДКЛЮЧЕНО", "Подписка добавлена, серверы ещё не загружены")
      subscription is SubscriptionState.Updating -> StatusLine("ДОБАВЛЯЕМ ПОДПИСКУ…", null)
      subscription is SubscriptionState.Error -> StatusLine("НЕ ПОДКЛЮЧЕНО", subscription.message, true)
      else -> StatusLine("НЕ ПОДКЛЮЧЕНО", "Выберите сервер и подключитесь")
    }

/** Status line: title + optional subtitle, errors in the error color. */
@Composable
fun StatusText(
    theme: BrandTheme,
    state: TunnelState,
    subscription: SubscriptionState,
    titleSize: TextUnit = 18.sp,
    subtitleSize: TextUnit = 13.sp,
    subtitleLines: Int = 1,
) {
  // Error lines show their subtitle only when present and reserve no space, while other lines
  // always reserve a fixed block height so the layout does not jump between states.
  val line = statusLine(state, subscription)
  Text(
      line.title,
      color = theme.textTitle.toColor(),
      fontSize = titleSize,
      fontWeight = FontWeight.Bold,
      letterSpacing = 2.sp,
      textAlign = TextAlign.Center,
  )
  // The error subtitle has no maxLines, so a long message wraps onto as many lines as it needs.
  if (line.isError) {
    val subtitle = line.subtitle
    if (subtitle != null) {
      Text(
          subtitle,
          color = theme.stateError.toColor(),
          fontSize = subtitleSize,
          textAlign = TextAlign.Center,
          modifier = Modifier.padding(top = 6.dp),
      )
    }
  } else {
    // Reserves the height of subtitleLines lines whether or not a subtitle is shown.
    Box(
        modifier =
            Modifier
                .padding(top = 6.dp)
                .height((subtitleSize.value * 1.4f * subtitleLines).dp),
        contentAlignment = Alignment.Center,
    ) {
      // The box height is subtitleSize × 1.4 × subtitleLines taken as dp, so 13.sp with one line
      // reserves 18.2.dp; lineHeight uses the same 1.4 factor so exactly maxLines lines fit, and
      // longer text ends in an ellipsis.
      line.subtitle?.let { subtitle ->
        Text(
            subtitle,
            color = theme.textBody.toColor(),
            fontSize = subtitleSize,
            textAlign = TextAlign.Center,
            lineHeight = (subtitleSize.value * 1.4f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = subtitleLines,
        )
      }
    }
  }
}

/**
 * Main CTA: "Подключить" when a subscription is ready, "Отключить" while connected, disabled
 * during the transitions.
 */
fun ctaEnabled(state: TunnelState, subscription: SubscriptionState): Boolean =
    state !is TunnelState.Connecting && state !is TunnelState.Disconnecting &&
        (state is TunnelState.Connected || subscription is SubscriptionState.Ready)

/**
 * ctaEnabled enables the button whenever the tunnel is Connected, regardless of the subscription;
 * in any other non-transition state it needs a Ready subscription. For example, Failed with Ready
 * is enabled and shows "Подключить", while Failed with None stays disabled.
 */
@Composable
fun CtaButton(theme: BrandTheme, state: TunnelState, subscription: SubscriptionState, onToggle: () -> Unit, modifier: Modifier = Modifier, height: Dp = 52.dp, fontSize: TextUnit = 16.sp) {
  val enabled = ctaEnabled(state, subscription)
  // While disabled, the button switches to the controls and textDisabled colors instead of dimming
  // the primary color.
  Button(
      onClick = onToggle,
      enabled = enabled,
      modifier = modifier.fillMaxWidth().height(height),
      shape = RoundedCornerShape(14.dp),
      colors =
          ButtonDefaults.buttonColors(
              containerColor = theme.primary.toColor(),
              contentColor = theme.primaryOn.toColor(),
              disabledContainerColor = theme.controls.toColor(),
              disabledContentColor = theme.textDisabled.toColor(),
          ),
  ) {
    // Only a Connected tunnel turns the label into disconnect; during the disabled transitions it
    // still reads "Подключить".
    Text(
        if (state is TunnelState.Connected) "Отключить" else "Подключить",
        fontWeight = FontWeight.SemiBold,
        fontSize = fontSize,
    )
  }
}

/** Add-subscription button, styled as a bordered secondary button. */
@Composable
fun AddSubscriptionButton(theme: BrandTheme, onClick: () -> Unit, modifier: Modifier = Modifier, title: String = "Добавить подписку") {
  // Modifier order matters: clip comes before background so the fill has rounded corners, and
  // clickable comes before padding so the whole padded row reacts to taps, with the ripple clipped
  // to the same shape.
  Row(
      modifier =
          modifier
              .fillMaxWidth()
              .clip(RoundedCornerShape(14.dp))
              .background(theme.controls.toColor())
              .border(1.dp, theme.borderSubtle.toColor(), RoundedCornerShape(14.dp))
              .clickable(onClick = onClick)
              .padding(horizontal = 16.dp, vertical = 14.dp),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(title, color = theme.primary.toColor(), fontSize = 15.sp, fontWeight = FontWeight.Medium)
  }
}

/** Renewal link, only when the subscription needs renewal at [nowUnixSeconds]. */
fun renewUrl(subscription: SubscriptionState, siteUrl: String, nowUnixSeconds: Long): String? =
    subscription.infoOrNull()?.takeIf { it.needsRenewal(nowUnixSeconds) }?.renewUrl(siteUrl)

/** Subscription details carried by a ready or failed subscription state. */
fun SubscriptionState.infoOrNull(): SubscriptionInfo? =
    when (this) {
      is SubscriptionState.Ready -> info
      is SubscriptionState.Error -> info
      else -> null
    }

/** Lines of subscription details, each paired with whether it is a warning. */
fun subscriptionInfoLines(info: SubscriptionInfo, nowUnixSeconds: Long): List<Pair<String, Boolean>> = buildList {
  // When daysLeft returns null, no expiry line is added at all.
  info.daysLeft(nowUnixSeconds)?.let { days ->
    val date = info.expireUnixSeconds?.let { UiText.formatDate(it) }
    // Zero days left gives the only warning line here; any other count shows the days next to the
    // formatted expiry date.
    if (days == 0L) {
      add("Подписка истекла" to true)
    } else {
      add("Осталось дней: $days · до $date" to false)
    }
  }
  // The traffic line needs usedBytes. Unlimited plans show only the used amount, and limited plans
  // also need totalBytes; without it no traffic line is added, so the list holds zero to two
  // entries.
  info.usedBytes?.let { used ->
    if (info.isUnlimitedTraffic) {
      add("Трафик: ${UiText.formatBytes(used)} · безлимит" to false)
    } else {
      info.totalBytes?.let { total -> add("Трафик: ${UiText.formatBytes(used)} из ${UiText.formatBytes(total)}" to false) }
    }
  }
}

/** Subscription details (days left, traffic), one line each; warnings in the error color. */
@Composable
fun SubscriptionInfoBlock(theme: BrandTheme, subscription: SubscriptionState, nowUnixSeconds: Long, fontSize: TextUnit = 12.sp) {
  // Only Ready and Error states carry details, so every other state returns here and draws
  // nothing.
  val info = subscription.infoOrNull() ?: return
  val lines = subscriptionInfoLines(info, nowUnixSeconds)

  // Subscription info with no days and no traffic data also leaves no empty column in the layout.
  if (lines.isEmpty()) return
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    // The Boolean in each pair picks the error color for warnings and the body color otherwise.
    for ((text, bad) in lines) {
      Text(
          text,
          color = if (bad) theme.stateError.toColor() else theme.textBody.toColor(),
          fontSize = fontSize,
          modifier = Modifier.padding(top = 4.dp),
      )
    }
  }
}

/** Text button that asks for confirmation before deleting the subscription. */
@Composable
fun DeleteSubscriptionButton(theme: BrandTheme, onDelete: () -> Unit, modifier: Modifier = Modifier, fontSize: TextUnit = 13.sp) {
  // The flag is set by the text button and shows the dialog for as long as it is true.
  var confirming by remember { mutableStateOf(false) }
  TextButton(onClick = { confirming = true }, modifier = modifier) {
    Text(
        "Удалить подписку",
        color = theme.stateError.toColor().copy(alpha = 0.85f),
        fontSize = fontSize,
    )
  }
  if (confirming) {
    // Both callbacks clear the flag to close the dialog; confirm clears it before calling
    // onDelete.
    DeleteSubscriptionDialog(
        theme,
        onConfirm = {
          confirming = false
          onDelete()
        },
        onDismiss = { confirming = false },
    )
  }
}

/**
 * Stateless dialog: the caller decides when it is shown. onDismissRequest, fired by back or an
 * outside tap, behaves the same as the cancel button.
 */
@Composable
fun DeleteSubscriptionDialog(theme: BrandTheme, onConfirm: () -> Unit, onDismiss: () -> Unit) {
  AlertDialog(
      onDismissRequest = onDismiss,
      confirmButton = {
        TextButton(onClick = onConfirm) { Text("Удалить", color = theme.stateError.toColor()) }
      },
      dismissButton = {
        TextButton(onClick = onDismiss) { Text("Отмена", color = theme.textBody.toColor()) }
      },
      title = { Text("Удалить подписку?") },
      text = { Text("Подписка будет удалена с этого устройства.") },
      containerColor = theme.surface.toColor(),
      titleContentColor = theme.textTitle.toColor(),
      textContentColor = theme.textBody.toColor(),
  )
}

/** The server selector is locked while the tunnel is connecting or disconnecting. */
fun selectorLocked(state: TunnelState): Boolean =
    state is TunnelState.Connecting || state is TunnelState.Disconnecting

/** A filled circle of the given color. */
@Composable
fun Dot(color: Color, size: Dp = 10.dp) {
  // The radius is half the shorter side, so the circle fills a square canvas edge to edge.
  Canvas(modifier = Modifier.size(size)) {
    drawCircle(color = color, radius = this.size.minDimension / 2f)
  }
}

// MARK: - Brand styling helpers

/** The shared MaterialTheme for a wrapped brand: a dark color scheme painted with the
    brand's theme colors. */
@Composable
fun BrandMaterialTheme(theme: BrandTheme, content: @Composable () -> Unit) {
  // darkColorScheme supplies every role; only the roles listed here are replaced by brand colors,
  // and the rest keep the dark defaults.
  MaterialTheme(
      colorScheme = darkColorScheme(
          primary = theme.primary.toColor(),
          onPrimary = theme.primaryOn.toColor(),
          background = theme.background.toColor(),
          surface = theme.surface.toColor(),
          onSurface = theme.textTitle.toColor(),
          onSurfaceVariant = theme.textBody.toColor(),
          error = theme.stateError.toColor(),
          outline = theme.border.toColor(),
      ),
      content = content,
  )
}
