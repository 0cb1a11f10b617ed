/*
 * The dialog text is kept as @Composable () -> Unit values, the same shape as the title and text
 * slots of Material 3 dialogs.
 */
package com.norvetro.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Title and body of the delete-subscription confirmation dialog. */
internal object DeleteSubscriptionDialogContent {
    internal val deleteSubscriptionTitle: @Composable () -> Unit = {
        Text("Удалить подписку?")
    }

    /**
     * The body warns that configs, the server list and the subscription cache are erased and that
     * any active connection is dropped.
     */
    internal val deleteSubscriptionText: @Composable () -> Unit = {
        Text(
            "Конфиги, список серверов и кэш подписки будут стёрты с устройства. Активное соединение будет разорвано.",
        )
    }
}
