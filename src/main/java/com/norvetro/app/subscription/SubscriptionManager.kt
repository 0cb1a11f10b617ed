/*
 * Connects the shared SubscriptionCoordinator to Android: one SharedPreferences file backs both
 * the snapshot store and the server selection, HttpSubscriptionFetcher does the requests, and the
 * brand, device info and wall clock come from the platform.
 */
package com.norvetro.app.subscription

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.norvetro.app.BuildConfig
import com.norvetro.shared.subscription.ClientInfo
import com.norvetro.shared.subscription.SubscriptionCoordinator

/** Builds the app's [SubscriptionCoordinator] from the platform parts. */
object SubscriptionManager {
    @SuppressLint("HardwareIds")
    fun create(context: Context): SubscriptionCoordinator {
        val app = context.applicationContext
        val preferences = SubscriptionPreferences(app.getSharedPreferences("subscription", Context.MODE_PRIVATE))
        // clientInfo is a lambda, so device data, including ANDROID_ID (empty when null), is read
        // each time the coordinator calls it, from the application context rather than an
        // activity.
        return SubscriptionCoordinator(
            store = preferences,
            fetcher = HttpSubscriptionFetcher(),
            selection = preferences,
            brand = buildBrand,
            clientInfo = {
                ClientInfo(
                    os = "Android",
                    osVersion = Build.VERSION.RELEASE,
                    model = Build.MODEL,
                    hwid = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID).orEmpty(),
                    appVersion = BuildConfig.VERSION_NAME,
                )
            },
            nowEpochMillis = System::currentTimeMillis,
        )
    }
}
