/*
 * Draws one row of a lazy server list: a coloured dot, the server's remarks as a one-line label,
 * and a check mark for the chosen server. Selection is matched by remarks text, and a click
 * reports that remarks string through the callback. When locked, the row cannot be clicked,
 * !locked is passed to tvFocusHighlight, and the dot and label use the disabled colour.
 */
package com.norvetro.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvetro.shared.branding.BrandTheme
import com.norvetro.shared.subscription.SubscriptionServer

@Composable
private fun LazyItemScope.ServerListItem(
    server: SubscriptionServer,
    selected: SubscriptionServer?,
    theme: BrandTheme,
    locked: Boolean,
    onServerSelected: (String) -> Unit
) {
    // Rows are compared by remarks, so two servers with equal remarks both look selected; a null
    // selection matches no row.
    val isSelected = server.remarks == selected?.remarks
    // Clickable comes before padding, so the padded area also takes clicks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tvFocusHighlight(theme, RoundedCornerShape(14.dp), theme.controls.toColor(), !locked)
            .clickable(enabled = !locked) { onServerSelected(server.remarks) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Locked is tested first, so a locked row is disabled-coloured even when selected;
        // unselected dots share that colour.
        Dot(
            when {
                locked -> theme.textDisabled.toColor()
                isSelected -> theme.primary.toColor()
                else -> theme.textDisabled.toColor()
            },
            size = 12.dp
        )
        // weight(1f) gives the label the leftover width, pushing the check mark to the end; long
        // names end in an ellipsis.
        Text(
            server.remarks,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 14.dp),
            color = when {
                locked -> theme.textDisabled.toColor()
                isSelected -> theme.primary.toColor()
                else -> theme.textTitle.toColor()
            },
            fontSize = 18.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The mark depends only on selection, so it still shows on a locked row.
        if (isSelected) Text("✓", color = theme.primary.toColor(), fontSize = 18.sp)
    }
}
