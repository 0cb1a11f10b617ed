@file:JvmName("BrandVisualsKt")

package com.norvetro.ui

import androidx.compose.ui.graphics.Color

/** Long → Compose Color (ARGB). */
fun Long.toColor(): Color = Color(this.toULong().toLong())
