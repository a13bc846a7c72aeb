package com.solviria.app.page.home

/** Where the guest onboarding dialog opens: the guide, or straight at the source card. */
enum class GuestOnboardingStartTarget { GUIDE, SOURCE }
