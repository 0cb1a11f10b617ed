package com.norvetro.app

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.norvetro.shared.branding.BrandTheme
import com.norvetro.ui.BrandVisuals

/**
 * Reads the per-brand art from `assets/` and folds it into a [BrandVisuals].
 * A missing or unreadable image leaves that field null; a missing or
 * undecodable theme falls back to [BrandTheme.NEUTRAL].
 */
object BrandAssets {

    /**
     * Each field is read on its own, so one missing asset never blocks the others. When
     * logo-launch.png is absent, logo.png is opened and decoded twice.
     */
    fun visuals(context: Context): BrandVisuals = BrandVisuals(
        theme = theme(context),
        backdrop = background(context),
        logo = logo(context),
        launchLogo = launchLogo(context)
    )

    fun theme(context: Context): BrandTheme =
        runCatching {
            // Only opening and reading the file are guarded here. BrandTheme.decode runs outside
            // runCatching, and only its null result falls back to NEUTRAL.
            context.assets.open("theme.json").bufferedReader().use { it.readText() }
        }.getOrNull()?.let(BrandTheme::decode) ?: BrandTheme.NEUTRAL

    /**
     * A missing file throws and is caught. Undecodable bytes make decodeStream return null, so
     * both cases end in null.
     */
    fun logo(context: Context): ImageBitmap? =
        runCatching { context.assets.open("logo.png").use { BitmapFactory.decodeStream(it) } }
            .getOrNull()?.asImageBitmap()

    /** Logo for the launch screen; falls back to [logo]. */
    fun launchLogo(context: Context): ImageBitmap? =
        runCatching { context.assets.open("logo-launch.png").use { BitmapFactory.decodeStream(it) } }
            .getOrNull()?.asImageBitmap() ?: logo(context)

    /** First background image that decodes, trying JPEG before PNG. */
    fun background(context: Context): ImageBitmap? =
        listOf("background.jpg", "background.png").firstNotNullOfOrNull { name ->
            runCatching { context.assets.open(name).use { BitmapFactory.decodeStream(it) } }
                .getOrNull()?.asImageBitmap()
        }
}
