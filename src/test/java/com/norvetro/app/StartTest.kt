/*
 * Launches on a default device and with TV qualifiers and checks the first screen's texts; with no
 * subscription, connecting is disabled on both.
 */
package com.norvetro.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 1 and 2: the first screen on a phone and on a TV. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun phoneStartsOnEmptyStateWithBrandArt() {
        val device = Device(compose).apply { launch() }
        // The whole list is compared in order, so an extra or moved text fails the test.
        assertEquals(
            listOf("НЕ ПОДКЛЮЧЕНО", "Добавьте подписку по ссылке с сайта", "Добавить подписку", "Подключить (недоступно)"),
            device.screen(),
        )
        val visuals = BrandAssets.visuals(device.current)
        // The primary theme color must equal this build's value.
        assertEquals(0xFFD4AF37L, visuals.theme.primary)
        assertNotNull(visuals.logo)
        assertNotNull(visuals.backdrop)
    }

    @Test @Config(qualifiers = TV)
    fun tvStartsOnSubscriptionPaneWithUrlField() {
        val screen = Device(compose).apply { launch() }.screen()
        assertTrue("Подписка" in screen)
        // "[поле] " with nothing after it is an empty text field, as Device.screen labels editable
        // text.
        assertTrue("[поле] " in screen)
        assertTrue("Подключить (недоступно)" in screen)
        assertFalse("Добавить подписку" in screen)
    }
}
