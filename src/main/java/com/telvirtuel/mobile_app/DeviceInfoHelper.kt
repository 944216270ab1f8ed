package com.telvirtuel.mobile_app

import android.content.Context
import android.os.Build

/**
 * Informations sur le telephone transmises a Flutter.
 */
class DeviceInfoHelper(private val context: Context) {
    fun getDeviceInfo(): Map<String, Any> = mapOf(
        "manufacturer" to Build.MANUFACTURER,
        "model" to Build.MODEL,
        "brand" to Build.BRAND,
        "android_version" to Build.VERSION.RELEASE,
        "sdk_int" to Build.VERSION.SDK_INT
    )
}
