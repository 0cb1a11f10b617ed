package com.norvetro.app

import android.content.Context
import android.content.res.Configuration

/** Whether the device runs in TV UI mode. */
fun isTelevision(context: Context): Boolean =
    context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
