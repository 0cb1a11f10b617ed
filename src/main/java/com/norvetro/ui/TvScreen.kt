/*
 * Builds a single TV screen for driving a tunnel connection with a remote's D-pad. TvScreen stacks
 * a brand backdrop, a darkening gradient, a content column and an optional splash. The column
 * holds a header row and a two-pane body: the left ConnectionPane shows the tunnel state and a
 * connect/disconnect button, and the right pane is either a server list (only when the
 * subscription is Ready) or a form for entering a subscription URL. User intents leave only
 * through the ScreenActions callbacks, and the composables keep just local UI state such as focus
 * flags, the typed URL and the delete-confirmation flag. tvFocusHighlight is the shared focus
 * styling for tiles, and Pane gives both body panes the same rounded, bordered surface.
 */
package com.norvetro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvetro.shared.branding.BrandTheme
import com.norvetro.shared.subscription.SubscriptionServer
import com.norvetro.shared.subscription.SubscriptionState
import com.norvetro.shared.tunnel.TunnelState

import kotlinx.coroutines.delay

/**
 * Shared by both body panes so that clip, background and border all use the same 24dp rounding.
 */
private val paneShape = RoundedCornerShape(24.dp)

/**
 * TV: один экран. Слева — крупный индикатор + статус + **CTA** (Подключить/Отключить).
 * Если подписка есть — справа список серверов; если подписки нет — справа поле ввода
 * ссылки, доступное с пульта (D-pad). В шапке — лого и имя, статус подписки и удаление.
 *
 * Фокус: без подписки поле ввода получает фокус при заходе в экран, а экранная
 * клавиатура затем прячется.
 */
@Composable
fun TvScreen(
    visuals: BrandVisuals,
    brandName: String,
    siteUrl: String,
    state: TunnelState,
    subscription: SubscriptionState,
    selectedRemarks: String?,
    nowUnixSeconds: Long,
    actions: ScreenActions,
    showSplash: Boolean = true,
) {
    val theme = visuals.theme
    // Everything below is drawn inside BrandMaterialTheme, while direct color lookups still read
    // the same theme object, so Material widgets and hand-styled boxes match.
    BrandMaterialTheme(theme) {
    // Box children paint in order: backdrop, gradient scrim, content column, then the splash,
    // which is the topmost layer.
    Box(modifier = Modifier.fillMaxSize()) {
        BrandBackdrop(visuals)
        // The scrim fades from transparent at the top to the theme background at 55% opacity at
        // the bottom, so content over the lower part of the backdrop stays readable.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, theme.background.toColor().copy(alpha = 0.55f)),
                    ),
                ),
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 48.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The weighted Spacer pushes the subscription info and delete action to the right
            // edge, whatever the width of the brand header.
            Row(verticalAlignment = Alignment.CenterVertically) {
                BrandHeader(visuals, brandName, height = 36.dp)
                Spacer(modifier = Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.End) {
                    // When infoOrNull gives null, let is skipped and no info lines appear; each
                    // line carries its own error flag, which picks stateError over textBody.
                    subscription.infoOrNull()?.let { info ->
                        subscriptionInfoLines(info, nowUnixSeconds).forEach { (line, isError) ->
                            Text(
                                text = line,
                                color = (if (isError) theme.stateError else theme.textBody).toColor(),
                                fontSize = 15.sp,
                            )
                        }
                    }
                    // The delete action is offered in every subscription state other than None,
                    // not only when servers are Ready.
                    if (subscription != SubscriptionState.None) {
                        TvDeleteSubscription(theme, actions.onDeleteSubscription)
                    }
                }
            }
            Spacer(modifier = Modifier.height(20.dp))
            // weight(1f) gives the body all the height left after the header and spacer. The panes
            // split the width 0.45 to 0.55 after the 32dp gap, so 1000dp of free width gives them
            // 450dp and 550dp.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ConnectionPane(
                    theme = theme,
                    tunnelState = state,
                    subscriptionState = subscription,
                    actions = actions,
                    modifier = Modifier
                        .weight(0.45f)
                        .fillMaxHeight(),
                )
                // The smart cast to Ready is what exposes servers; any other state, None and
                // Updating included, shows the add-subscription form instead.
                if (subscription is SubscriptionState.Ready) {
                    // selectorLocked(state) feeds locked, which turns off row clicks and the focus
                    // scale-up while the tunnel state holds the selection.
                    ServerListPane(
                        theme = theme,
                        servers = subscription.servers,
                        selectedRemarks = selectedRemarks,
                        locked = selectorLocked(state),
                        onServerSelected = actions.onServerSelected,
                        modifier = Modifier
                            .weight(0.55f)
                            .fillMaxHeight(),
                    )
                } else {
                    AddSubscriptionPane(
                        theme = theme,
                        siteUrl = siteUrl,
                        subscription = subscription,
                        onSubmit = actions.onSubmitSubscriptionUrl,
                        modifier = Modifier
                            .weight(0.55f)
                            .fillMaxHeight(),
                    )
                }
            }
        }
        // The default is true, so callers must pass false for the splash to stop being drawn over
        // the screen.
        if (showSplash) BrandSplash(visuals, logoWidthFraction = 0.4f)
    }
    } // BrandMaterialTheme
}

/**
 * Modifier order matters: clip comes before background so the fill is rounded, the border follows,
 * and padding comes last so the 28dp inset sits inside the border.
 */
@Composable
private fun Pane(theme: BrandTheme, modifier: Modifier, content: @Composable () -> Unit) {
    Box(
        modifier = modifier
            .clip(paneShape)
            .background(theme.surface.toColor().copy(alpha = 0.92f))
            .border(1.dp, theme.border.toColor(), paneShape)
            .padding(28.dp),
    ) {
        content()
    }
}

/**
 * Общий D-pad focus-chrome для интерактивных тайлов: при фокусе — усиленная рамка
 * primary, лёгкий scale (если [enabled]) и подсветка фона. Интерактивность
 * (`clickable`) вешается вызывающим отдельно.
 */
@Composable
fun Modifier.tvFocusHighlight(
    theme: BrandTheme,
    shape: Shape,
    idleBackground: Color,
    enabled: Boolean = true,
    focusedBackground: Color = theme.controlsElevated.toColor(),
): Modifier {
    // Each call site gets its own remembered flag; flipping it recomposes and re-evaluates the
    // scale, background and border width below.
    val focused = remember { mutableStateOf(false) }
    val borderColor = if (focused.value) theme.primary.toColor() else theme.borderSubtle.toColor()
    // The caller chains clickable after this, and onFocusChanged reports the focus of the
    // focusable that follows it, so the flag tracks that tile. Scale comes before clip and border,
    // so the whole tile grows by 3%: a 160dp button becomes about 164.8dp wide.
    return this
        .onFocusChanged { focused.value = it.isFocused }
        .scale(if (focused.value && enabled) 1.03f else 1f)
        .clip(shape)
        .background(if (focused.value) focusedBackground else idleBackground)
        .border(if (focused.value) 2.dp else 1.dp, borderColor, shape)
}

/**
 * Holds the state indicator, the status text and a hand-built CTA button that requests focus
 * whenever it becomes enabled.
 */
@Composable
private fun ConnectionPane(
    theme: BrandTheme,
    tunnelState: TunnelState,
    subscriptionState: SubscriptionState,
    actions: ScreenActions,
    modifier: Modifier,
) {
    // Фокус по умолчанию ставим на CTA: запрашиваем его, когда CTA становится активной.
    val ctaRequester = remember { FocusRequester() }
    // Derived from both the tunnel and the subscription state, and reused for focus, clickability
    // and every CTA color choice below.
    val ctaEnabled = ctaEnabled(tunnelState, subscriptionState)
    // Keyed on ctaEnabled, so the effect re-runs only when the flag flips, including on first
    // composition. runCatching absorbs the IllegalStateException that requestFocus throws if the
    // requester is not yet attached to a node.
    LaunchedEffect(ctaEnabled) {
        if (ctaEnabled) runCatching { ctaRequester.requestFocus() }
    }

    Pane(theme, modifier) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            StateIndicator(
                theme = theme,
                state = tunnelState,
                subscriptionUpdating = subscriptionState is SubscriptionState.Updating,
                size = 110.dp,
            )
            Spacer(modifier = Modifier.height(12.dp))
            StatusText(theme, tunnelState, subscriptionState, titleSize = 26.sp, subtitleSize = 16.sp, subtitleLines = 2)
            Spacer(modifier = Modifier.height(20.dp))
            // Unlike tvFocusHighlight, the CTA has three background cases and a border that is
            // transparent when unfocused, so it keeps its own focus flag.
            val ctaShape = RoundedCornerShape(16.dp)
            val ctaFocused = remember { mutableStateOf(false) }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .onFocusChanged { ctaFocused.value = it.isFocused }
                    .scale(if (ctaFocused.value && ctaEnabled) 1.03f else 1f)
                    .clip(ctaShape)
                    .background(
                        when {
                            // The disabled check comes first, so a disabled CTA that still holds
                            // focus shows the plain controls color and does not scale.
                            !ctaEnabled -> theme.controls.toColor()
                            ctaFocused.value -> theme.primaryPressed.toColor()
                            else -> theme.primary.toColor()
                        },
                    )
                    .border(
                        2.dp,
                        if (ctaFocused.value) theme.primarySoft.toColor() else Color.Transparent,
                        ctaShape,
                    )
                    .focusRequester(ctaRequester)
                    .clickable(enabled = ctaEnabled, onClick = actions.onToggle),
                contentAlignment = Alignment.Center,
            ) {
                // Only Connected shows the disconnect label; every other tunnel state shows the
                // connect label, and the enabled flag alone decides whether it can be pressed.
                Text(
                    if (tunnelState is TunnelState.Connected) "Отключить" else "Подключить",
                    color = (if (ctaEnabled) theme.primaryOn else theme.textDisabled).toColor(),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Destructive action with explicit confirmation: focusable (D-pad/touch), opens
 * [DeleteSubscriptionDialog] before [onDelete] fires. Visually muted (transparent
 * background).
 */
@Composable
private fun TvDeleteSubscription(theme: BrandTheme, onDelete: () -> Unit) {
    // While true, the confirmation dialog is composed. Both outcomes reset the flag, and confirm
    // resets it before calling onDelete.
    val confirming = remember { mutableStateOf(false) }
    val tileShape = RoundedCornerShape(12.dp)
    // The transparent idle background keeps the destructive action muted until it receives D-pad
    // focus.
    Box(
        modifier = Modifier
            .tvFocusHighlight(theme, tileShape, Color.Transparent)
            .clickable { confirming.value = true }
            .padding(horizontal = 12.dp, vertical = 4.dp),
    ) {
        Text(
            "Удалить подписку",
            color = theme.stateError.toColor().copy(alpha = 0.85f),
            fontSize = 14.sp,
        )
    }
    if (confirming.value) {
        DeleteSubscriptionDialog(
            theme = theme,
            onConfirm = {
                confirming.value = false
                onDelete()
            },
            onDismiss = { confirming.value = false },
        )
    }
}

/**
 * Lists servers as focusable rows and highlights the current selection. Taps report the server's
 * remarks rather than an index.
 */
@Composable
private fun ServerListPane(
    theme: BrandTheme,
    servers: List<SubscriptionServer>,
    selectedRemarks: String?,
    locked: Boolean,
    onServerSelected: (String) -> Unit,
    modifier: Modifier,
) {
    // Выбранный сервер может пропасть из списка — тогда выбранным считаем первый.
    val currentSelected = servers.find { it.remarks == selectedRemarks } ?: servers.firstOrNull()
    Pane(theme, modifier) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Серверы", color = theme.textTitle.toColor(), fontSize = 20.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            // While locked, the subtitle swaps to the switching notice in place of the
            // fastest-first hint.
            Text(
                if (locked) "Переключение…" else "Первый в списке — самый быстрый",
                modifier = Modifier.padding(top = 2.dp, bottom = 12.dp),
                color = theme.textBody.toColor(), fontSize = 14.sp,
            )
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by remarks so that a row keeps its identity across list updates;
                // LazyColumn throws on duplicate keys, so remarks must be unique within a
                // subscription.
                items(servers, key = { it.remarks }) { server ->
                    val selected = server == currentSelected
                    val rowShape = RoundedCornerShape(12.dp)
                    // A selected row gets an elevated idle background and primary text. For
                    // example, with rows A and B and selectedRemarks "Z", the fallback makes A the
                    // highlighted row.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .tvFocusHighlight(
                                theme = theme,
                                shape = rowShape,
                                idleBackground = if (selected) theme.controlsElevated.toColor() else theme.controls.toColor(),
                                enabled = !locked,
                            )
                            .clickable(enabled = !locked) { onServerSelected(server.remarks) }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                    ) {
                        Text(
                            server.remarks,
                            color = (if (selected) theme.primary else theme.textTitle).toColor(),
                            fontSize = 16.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows numbered setup hints and, when onSubmit is non-null, a URL field with an add button; with
 * a null onSubmit only the hints and status remain.
 */
@Composable
private fun AddSubscriptionPane(
    theme: BrandTheme,
    siteUrl: String,
    subscription: SubscriptionState,
    onSubmit: ((String) -> Boolean)?,
    modifier: Modifier,
) {
    // The typed URL and the error flag are remembered only while the pane is composed, so both
    // reset once a Ready state swaps this pane out.
    val url = remember { mutableStateOf("") }
    val showError = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // Без подписки фокусируем поле ввода, затем прячем экранную клавиатуру.
    LaunchedEffect(subscription) {
        // Keyed on subscription, the effect re-runs on every state change but only acts for None,
        // so Updating or error states never grab focus.
        if (subscription != SubscriptionState.None) return@LaunchedEffect
        runCatching { focusRequester.requestFocus() }
        // If the pane leaves composition during this pause, the coroutine is cancelled and hide is
        // never called.
        delay(150)
        keyboard?.hide()
    }

    Pane(theme, modifier) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Подписка", color = theme.textTitle.toColor(), fontSize = 20.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Spacer(modifier = Modifier.height(10.dp))
            val siteHost = siteUrl.removePrefix("https://").removePrefix("http://").trimEnd('/')
            // The site hint is added only for a non-blank host, so numbering always starts at 1; a
            // blank siteUrl yields two hints numbered 1 and 2.
            val hints = buildList {
                if (siteHost.isNotBlank()) add("Оформите подписку на сайте $siteHost")
                add("Скопируйте ссылку подписки в личном кабинете")
                add("Введите её ниже: с экранной клавиатуры или с телефона через пульт")
            }
            hints.forEachIndexed { index, line ->
                Text(
                    "${index + 1}. $line",
                    modifier = Modifier.padding(bottom = 4.dp),
                    color = theme.textBody.toColor(),
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                )
            }
            // Equality against the Updating object adds a progress line under the hints while
            // servers are being fetched.
            if (subscription == SubscriptionState.Updating) {
                Text("Запрашиваем серверы…", modifier = Modifier.padding(top = 8.dp), color = theme.stateConnecting.toColor(), fontSize = 15.sp)
            }
            // The weighted spacer pushes the input row to the bottom of the pane, below the hints.
            Spacer(modifier = Modifier.weight(1f))
            if (onSubmit != null) {
                // onSubmit returns whether the text was accepted: a rejection shows the error and
                // keeps the text for editing, and an acceptance clears the field. The IME Done
                // action calls this without the button's non-blank check.
                val submit: () -> Unit = {
                    val accepted = onSubmit(url.value)
                    showError.value = !accepted
                    if (accepted) url.value = ""
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = url.value,
                        onValueChange = {
                            url.value = it
                            showError.value = false
                        },
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusRequester)
                            .onPreviewKeyEvent { event ->
                                // D-pad вниз уводит фокус из поля и прячет клавиатуру.
                                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
                                    // The handler returns moveFocus's result, so the key counts as
                                    // consumed only if focus actually moved down.
                                    keyboard?.hide()
                                    focusManager.moveFocus(FocusDirection.Down)
                                } else {
                                    // Every other key, including Down's KeyUp, passes on to the
                                    // text field.
                                    false
                                }
                            },
                        placeholder = { Text("https://…", color = theme.textDisabled.toColor(), fontSize = 17.sp) },
                        supportingText = if (showError.value) {
                            { Text("Это не ссылка подписки", color = theme.stateError.toColor()) }
                        } else {
                            // A null lambda removes the supporting-text slot, so the field keeps
                            // its normal height when there is no error.
                            null
                        },
                        isError = showError.value,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { submit() }),
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = theme.textTitle.toColor(),
                            unfocusedTextColor = theme.textTitle.toColor(),
                            focusedContainerColor = theme.controlsElevated.toColor(),
                            unfocusedContainerColor = theme.controls.toColor(),
                            cursorColor = theme.primary.toColor(),
                            focusedBorderColor = theme.primary.toColor(),
                            unfocusedBorderColor = theme.borderSubtle.toColor(),
                        ),
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    val submitShape = RoundedCornerShape(14.dp)
                    // A non-blank URL enables the button and switches both idle and focused
                    // backgrounds to the primary pair; a blank one keeps it focusable-looking but
                    // unclickable and unscaled.
                    Box(
                        modifier = Modifier
                            .width(160.dp)
                            .height(56.dp)
                            .tvFocusHighlight(
                                theme = theme,
                                shape = submitShape,
                                idleBackground = if (url.value.isNotBlank()) theme.primary.toColor() else theme.controls.toColor(),
                                enabled = url.value.isNotBlank(),
                                focusedBackground = if (url.value.isNotBlank()) theme.primaryPressed.toColor() else theme.controlsElevated.toColor(),
                            )
                            .clickable(enabled = url.value.isNotBlank(), onClick = submit),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The label color follows the same non-blank check as the button's
                        // clickability, so a disabled button also reads as disabled.
                        Text(
                            "Добавить",
                            color = (if (url.value.isNotBlank()) theme.primaryOn else theme.textDisabled).toColor(),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}
