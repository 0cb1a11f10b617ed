/*
 * Turns hardware key presses, such as a remote's D-pad, into focus moves and a request to show the
 * soft keyboard. It is a function from KeyEvent to Boolean whose result says whether the event was
 * consumed. Keys it does not handle return false so they pass on to other handlers.
 */
package com.norvetro.ui

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

private class AddSubscriptionKeyHandler(
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down acts, so one press and release moves focus once; every key-up returns
        // false.
        if (event.type != KeyEventType.KeyDown) return false
        when (event.key) {
            // Centre and Enter only ask for the software keyboard, which may be null, yet the
            // event is still consumed.
            Key.DirectionCenter, Key.Enter -> {
                keyboard?.show()
                return true
            }
            Key.DirectionUp -> {
                focusManager.moveFocus(FocusDirection.Up)
                return true
            }
            Key.DirectionDown -> {
                focusManager.moveFocus(FocusDirection.Down)
                return true
            }
            Key.DirectionLeft -> {
                focusManager.moveFocus(FocusDirection.Left)
                return true
            }
            Key.DirectionRight -> {
                focusManager.moveFocus(FocusDirection.Right)
                return true
            }
        }
        return false
    }
}
