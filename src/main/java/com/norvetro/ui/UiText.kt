/*
 * Formats byte counts and Unix timestamps as short display strings with Russian unit labels, using
 * plain arithmetic instead of locale or date libraries.
 */
package com.norvetro.ui

import kotlin.math.roundToLong

object UiText {
fun formatBytes(bytes: Long): String {
    val gb = bytes / (1024.0 * 1024.0 * 1024.0)
    // 1610612736 bytes is exactly 1.5 GB, giving "1.5 ГБ"; below 1 GB it shows whole megabytes,
    // e.g. 524288000 gives "500 МБ".
    if (gb >= 1) return "${formatFixed(gb, 1)} ГБ"
    val mb = bytes / (1024.0 * 1024.0)
    return "${formatFixed(mb, 0)} МБ"
}

private fun formatFixed(value: Double, decimals: Int): String {
    if (decimals == 0) return value.roundToLong().toString()
    // Rounds to tenths, e.g. 1.96 becomes 20, printed as "2.0".
    val scaled = (value * 10.0).roundToLong()
    val whole = scaled / 10
    val frac = scaled % 10
    return "$whole.$frac"
}

private fun pad2(value: Long): String = value.toString().padStart(2, '0')

fun formatDate(unixSeconds: Long): String {
    // floorDiv keeps times before 1970 on the earlier day; dates are UTC. Tracing 0 gives era 4,
    // doy 306, mp 10, so "01.01.1970".
    val days = unixSeconds.floorDiv(86400L)
    val z = days + 719468L
    val era = if (z >= 0) z / 146097L else (z - 146096L) / 146097L
    val doe = z - era * 146097L
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    var year = yoe + era * 400
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    val mp = (5 * doy + 2) / 153
    val day = doy - (153 * mp + 2) / 5 + 1
    // Months are counted from March, so January and February belong to the next calendar year.
    val month = if (mp < 10) mp + 3 else mp - 9
    if (month <= 2) year += 1
    return "${pad2(day)}.${pad2(month)}.$year"
}
}
