package config

import com.solviria.app.core.config.BasePackageType
import environment.ConfigRegistry

/** What the running build is: its region, from the registered environment's package type. */
class AppInfo private constructor(val regionInfo: RegionInfo) {
    data class RegionInfo(val isCn: Boolean)

    companion object {
        fun get(): AppInfo =
            AppInfo(RegionInfo(isCn = ConfigRegistry.getConfig().packageType == BasePackageType.CN))
    }
}
