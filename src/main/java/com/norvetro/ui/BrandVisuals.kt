package com.norvetro.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import com.norvetro.shared.branding.BrandTheme

/**
 * Визуальный слот бренда: палитра + фоновое изображение + (опц.) лого.
 */
data class BrandVisuals(
    val theme: BrandTheme,
    val backdrop: ImageBitmap? = null,
    val logo: ImageBitmap? = null,
    val launchLogo: ImageBitmap? = null,
) {
    companion object {
        /**
         * Palette only: backdrop, logo and launch logo are all null here.
         */
        val NEUTRAL = BrandVisuals(theme = BrandTheme.NEUTRAL)
    }
}

/** Long → Compose Color (ARGB). */
fun Long.toColor(): Color = Color(this)
