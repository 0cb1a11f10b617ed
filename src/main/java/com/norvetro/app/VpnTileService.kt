package com.norvetro.app

import android.content.Intent
import android.service.quicksettings.TileService

/** Quick Settings tile: a tap opens [MainActivity], which connects (see connectFromTile). */
class VpnTileService : TileService() {
    /**
     * This uses the deprecated Intent overload. NEW_TASK is required to start an activity from a
     * service context.
     */
    @Suppress("DEPRECATION")
    override fun onClick() {
        startActivityAndCollapse(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(MainActivity.EXTRA_CONNECT, true),
        )
    }
}
