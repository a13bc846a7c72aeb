package com.solviria.app.page.home.dialog

/** An onboarding page from its icon, its heading above the title, the title and the description. */
fun OnboardingPage(iconResId: Int, titleRes: Int, subtitleRes: Int, descRes: Int): GuestOnboardingPage =
    GuestOnboardingPage(imageRes = iconResId, eyebrowRes = titleRes, titleRes = subtitleRes, descriptionRes = descRes)
