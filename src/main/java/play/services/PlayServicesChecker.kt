/*
 * Reports whether Google Play services are usable on the device. Any result other than SUCCESS
 * counts as unavailable.
 */
package play.services

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

object PlayServicesChecker {

    @JvmStatic
    fun isAvailable(context: Context): Boolean {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }
}
