package com.norvetro.app.subscription

import com.norvetro.app.BuildConfig
import com.norvetro.shared.subscription.Brand

/** The brand of this build. */
val buildBrand = Brand(
    name = BuildConfig.BRAND_NAME,
    deepLinkScheme = BuildConfig.DEEPLINK_SCHEME,
    uaMarker = BuildConfig.UA_MARKER,
    siteUrl = BuildConfig.SITE_URL,
)
