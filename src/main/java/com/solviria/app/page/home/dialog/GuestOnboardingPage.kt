/*
 * Holds the resource ids for one onboarding page: an image and three strings.
 */
package com.solviria.app.page.home.dialog

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class GuestOnboardingPage(
    @DrawableRes val imageRes: Int,
    @StringRes val eyebrowRes: Int,
    @StringRes val titleRes: Int,
    @StringRes val descriptionRes: Int,
)
