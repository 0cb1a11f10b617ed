/*
 * Composes a PNG from every window's root view, each drawn at its on-screen offset onto a bitmap
 * the size of the activity's decor view.
 */
package com.norvetro.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File

/** Draws every window (activity, dialogs, bottom sheets) at its screen position into one PNG. */
object ScreenShot {
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        // Reads WindowManagerGlobal's private list of root views by reflection; toList copies it
        // before the drawing loop walks it.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
        return (views.get(instance) as List<View>).toList()
    }

    fun shot(activity: Activity, path: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val location = IntArray(2)
        for (view in windows()) {
            // Windows that are not yet laid out are skipped; any part of a window beyond the decor
            // view's size is clipped at the bitmap edge.
            if (view.width == 0 || view.height == 0) continue
            view.getLocationOnScreen(location)
            canvas.save()
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG ${bitmap.width}x${bitmap.height} -> $path")
    }
}
