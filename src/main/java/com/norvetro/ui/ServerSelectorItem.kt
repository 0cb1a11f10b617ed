/*
 * Renders one tappable server row for a lazy list. invoke looks up the server at the given index
 * and compares its remarks with those of the selected server. It then builds a full-width Row
 * whose tap hides the sheet and reports the remarks. The constructor fixes the list, selection,
 * callback, sheet state and theme for every row it draws.
 */
package com.norvetro.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvetro.shared.branding.BrandTheme
import com.norvetro.shared.subscription.SubscriptionServer

/** One row of the server list; the selected server is highlighted and marked with a check. */
internal class ServerSelectorItem(
    private val items: List<SubscriptionServer>,
    private val selected: SubscriptionServer?,
    private val onServerSelected: (String) -> Unit,
    private val showSheet: MutableState<Boolean>,
    private val theme: BrandTheme,
) {
@Composable
operator fun invoke(scope: LazyItemScope, index: Int) {
    val server = items[index]
    // Selection matches on remarks text, so rows with equal remarks all highlight; when selected
    // is null, nothing matches.
    val isSelected = server.remarks == selected?.remarks
    // The lambda is rebuilt only when the callback or server changes; tapping a row with remarks
    // "B" sets showSheet false, then calls onServerSelected("B").
    val onClick = remember(onServerSelected, server) {
        {
            showSheet.value = false
            onServerSelected(server.remarks)
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = server.remarks,
            modifier = Modifier.weight(1f),
            color = (if (isSelected) theme.primary else theme.textTitle).toColor(),
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        if (isSelected) {
            Text(
                text = "\u2713",
                color = theme.primary.toColor(),
                fontSize = 16.sp,
            )
        }
    }
}
}
