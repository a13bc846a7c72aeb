/*
 * Reports the device brand and manufacturer in lower case, and matches Huawei on either one.
 */
package com.solviria.app.core.utils

import android.os.Build

object DeviceUtil {
    fun getBrand(): String = Build.BRAND.lowercase()
    fun getManufacturer(): String = Build.MANUFACTURER.lowercase()
    fun isHuawei(): Boolean = getManufacturer() == "huawei" || getBrand() == "huawei"
}
