/*
 * Builds the phone screen from the tunnel and subscription state it is given and sends every user
 * action back through the ScreenActions callbacks; nothing here changes either state. PhoneScreen
 * applies the brand Material theme, stacks backdrop, header, card and splash, and places the
 * delete button beneath the card. ConnectionCard picks the middle of the card by subscription
 * variant: the server selector when Ready, the add-subscription entries when None, nothing
 * otherwise. The info block and connect button follow in every case. ServerSelector and
 * ManualSubscriptionEntry keep only their own UI state in remember, so it survives recomposition
 * but resets when they leave composition.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvetro.shared.branding.BrandTheme
import com.norvetro.shared.subscription.SubscriptionServer
import com.norvetro.shared.subscription.SubscriptionState
import com.norvetro.shared.tunnel.TunnelState

/**
 * Phone layout:
 *
 * - Backdrop drawn behind everything.
 * - Header: the brand mark + name, centred.
 * - Card: surface panel with the state indicator, status text, then either
 *   a tappable server-selector row (populated state) or the "add a
 *   subscription" entries (empty state), the subscription info block, and
 *   the connect CTA.
 * - "Удалить подписку" button sits beneath the card once a subscription exists.
 * - Optional splash on top.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhoneScreen(
    visuals: BrandVisuals,
    brandName: String,
    siteUrl: String,
    state: TunnelState,
    subscription: SubscriptionState,
    selectedRemarks: String?,
    nowUnixSeconds: Long,
    actions: ScreenActions,
    contentModifier: Modifier = Modifier,
    maxCardWidth: Dp = Dp.Unspecified,
    showSplash: Boolean = true,
) {
    val theme = visuals.theme
    BrandMaterialTheme(theme) {
        // Box draws its children in order, so the backdrop painted first sits under the column,
        // and the splash added last covers everything.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            BrandBackdrop(visuals)
            // Weighted spacers place the card slightly above centre; the
            // optional max width keeps the card from stretching on wide screens.
            Column(
                modifier = contentModifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BrandHeader(visuals, brandName, height = 32.dp, modifier = Modifier.padding(top = 16.dp))
                // The two weights split the free height 1 : 1.2, so with 220dp spare the card gets
                // 100dp above and 120dp below.
                Spacer(Modifier.weight(1f))
                // With the default Dp.Unspecified, widthIn sets no upper bound and the card fills
                // the padded column width.
                Column(
                    modifier = Modifier.widthIn(max = maxCardWidth),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    ConnectionCard(
                        theme = theme,
                        siteUrl = siteUrl,
                        state = state,
                        subscription = subscription,
                        selectedRemarks = selectedRemarks,
                        nowUnixSeconds = nowUnixSeconds,
                        actions = actions,
                    )
                    // Any non-None variant, including Updating, shows the delete button, and it
                    // calls actions.onDeleteSubscription directly.
                    if (subscription != SubscriptionState.None) {
                        DeleteSubscriptionButton(
                            theme = theme,
                            onDelete = actions.onDeleteSubscription,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                }
                Spacer(Modifier.weight(1.2f))
            }
            // Whether the splash dismisses itself is up to BrandSplash; here it is only switched
            // by the caller's showSplash, which defaults to true.
            if (showSplash) BrandSplash(visuals)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ConnectionCard(
    theme: BrandTheme,
    siteUrl: String,
    state: TunnelState,
    subscription: SubscriptionState,
    selectedRemarks: String?,
    nowUnixSeconds: Long,
    actions: ScreenActions,
) {
    // One shape is shared by clip, background and border so the fill and the 1dp outline follow
    // the same 24dp corners.
    val shape = RoundedCornerShape(24.dp)
    // The 0.96 alpha on the surface colour lets the backdrop show faintly through the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(theme.surface.toColor().copy(alpha = 0.96f))
            .border(1.dp, theme.border.toColor(), shape)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The indicator gets the tunnel state plus a flag that is true only for the Updating
        // subscription variant.
        StateIndicator(
            theme = theme,
            state = state,
            subscriptionUpdating = subscription is SubscriptionState.Updating,
        )
        Spacer(Modifier.height(14.dp))
        StatusText(theme = theme, state = state, subscription = subscription)
        Spacer(Modifier.height(20.dp))
        // Server selection: an open tappable spot that reveals the full
        // server list in a sheet. Before a subscription exists there is no
        // list — just the entry affordances.
        when (subscription) {
            is SubscriptionState.Ready -> {
                // Locking is derived from the tunnel state alone through selectorLocked; when
                // locked the row ignores taps and its dot and label turn grey.
                ServerSelector(
                    theme = theme,
                    servers = subscription.servers,
                    selectedRemarks = selectedRemarks,
                    locked = selectorLocked(state),
                    onServerSelected = actions.onServerSelected,
                )
                Spacer(Modifier.height(12.dp))
            }
            // Each entry appears only if its callback is non-null, and its spacer sits inside the
            // same let, so a missing callback leaves no gap; with both null nothing appears here.
            SubscriptionState.None -> {
                actions.onOpenSite?.let {
                    AddSubscriptionButton(theme = theme, onClick = it)
                    Spacer(Modifier.height(12.dp))
                }
                actions.onSubmitSubscriptionUrl?.let { submit ->
                    ManualSubscriptionEntry(theme = theme, onSubmit = submit)
                    Spacer(Modifier.height(12.dp))
                }
            }
            else -> Unit
        }
        // Always-present subscription info block.
        SubscriptionInfoBlock(theme = theme, subscription = subscription, nowUnixSeconds = nowUnixSeconds)
        // Offer the renewal link as a tap when one is available.
        renewUrl(subscription, siteUrl, nowUnixSeconds)?.let { renew ->
            actions.onOpenUrl?.let { open ->
                Spacer(Modifier.height(12.dp))
                // Shown only when renewUrl returns a link and onOpenUrl is set. The same
                // AddSubscriptionButton is reused with a renewal title, and the tap passes that
                // link to the opener.
                AddSubscriptionButton(
                    theme = theme,
                    onClick = { open(renew) },
                    title = "Продлить подписку",
                )
            }
        }
        Spacer(Modifier.height(20.dp))
        // The button gets both states, and onToggle is handed through as it is.
        CtaButton(theme = theme, state = state, subscription = subscription, onToggle = actions.onToggle)
    }
}

/**
 * Selection is keyed by the server's remarks string, and the same string goes back out through
 * onServerSelected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ServerSelector(
    theme: BrandTheme,
    servers: List<SubscriptionServer>,
    selectedRemarks: String?,
    locked: Boolean,
    onServerSelected: (String) -> Unit,
) {
    // Opening is local to this composable; nothing outside can open or close the sheet.
    var sheetOpen by remember { mutableStateOf(false) }
    // Falls back to the first server when selectedRemarks is null or matches none: servers A, B
    // with "C" selected show and mark A. The fallback affects only display; onServerSelected is
    // not called. An empty list gives null and the placeholder label.
    val current = servers.firstOrNull { it.remarks == selectedRemarks } ?: servers.firstOrNull()
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(theme.controls.toColor())
            .border(1.dp, theme.borderSubtle.toColor(), shape)
            .clickable(enabled = !locked) { sheetOpen = true }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Dot(color = if (locked) theme.textDisabled.toColor() else theme.primary.toColor())
        Text(
            text = current?.remarks ?: "Выбрать сервер",
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            color = if (locked) theme.textDisabled.toColor() else theme.textTitle.toColor(),
            fontSize = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(text = "›", color = theme.textBody.toColor(), fontSize = 20.sp)
    }
    // Dismissing the sheet by swipe or scrim only clears sheetOpen and reports no selection.
    if (sheetOpen) {
        ModalBottomSheet(
            onDismissRequest = { sheetOpen = false },
            containerColor = theme.surface.toColor(),
        ) {
            LazyColumn(modifier = Modifier.padding(bottom = 32.dp)) {
                // Remarks serve as the lazy item key, so they must be distinct within servers
                // because LazyColumn rejects duplicate keys.
                items(servers, key = { it.remarks }) { server ->
                    ListItem(
                        headlineContent = { Text(server.remarks) },
                        leadingContent = if (server == current) {
                            { Dot(color = theme.primary.toColor(), size = 10.dp) }
                        } else {
                            null
                        },
                        modifier = Modifier.clickable {
                            // The selection is reported first, then the sheet closes. The row
                            // label changes only when the caller passes back a new
                            // selectedRemarks.
                            onServerSelected(server.remarks)
                            sheetOpen = false
                        },
                    )
                }
            }
        }
    }
}

/** Manual "enter a subscription link" entry under the subscribe CTA:
 * a collapsed "Ввести ссылку вручную" link that expands into a URL field;
 * [onSubmit] returns false on a non-subscription link, which keeps the
 * field open with an inline error.
 */
@Composable
private fun ManualSubscriptionEntry(
    theme: BrandTheme,
    onSubmit: (String) -> Boolean,
) {
    // Expanded state, typed text and error flag are all remembered here; nothing in this
    // composable sets expanded back to false.
    var expanded by remember { mutableStateOf(false) }
    var url by remember { mutableStateOf("") }
    var isError by remember { mutableStateOf(false) }
    // While collapsed only the link button is emitted; the early return skips the field and the
    // add button.
    if (!expanded) {
        TextButton(onClick = { expanded = true }) {
            Text(text = "Ввести ссылку вручную", color = theme.textBody.toColor(), fontSize = 13.sp)
        }
        return
    }
    // The error flag is the negation of onSubmit's result, so true clears it; the field is neither
    // collapsed nor emptied here on success.
    val submit = { isError = !onSubmit(url) }
    // Every edit also clears the error, so the inline message lasts only until the next keystroke.
    OutlinedTextField(
        value = url,
        onValueChange = { url = it; isError = false },
        modifier = Modifier.fillMaxWidth(),
        isError = isError,
        placeholder = { Text(text = "https://…", color = theme.textDisabled.toColor()) },
        supportingText = if (isError) {
            { Text(text = "Это не ссылка подписки", color = theme.stateError.toColor()) }
        } else {
            null
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { submit() }),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = theme.textTitle.toColor(),
            unfocusedTextColor = theme.textTitle.toColor(),
            focusedContainerColor = theme.controls.toColor(),
            unfocusedContainerColor = theme.controls.toColor(),
            cursorColor = theme.primary.toColor(),
            focusedBorderColor = theme.primary.toColor(),
            unfocusedBorderColor = theme.borderSubtle.toColor(),
        ),
    )
    // The button is enabled and coloured primary only for non-blank text. The keyboard's Done
    // action calls the same submit without this check.
    TextButton(onClick = submit, enabled = url.isNotBlank()) {
        Text(
            text = "Добавить",
            color = if (url.isNotBlank()) theme.primary.toColor() else theme.textDisabled.toColor(),
            fontSize = 14.sp,
        )
    }
}
