package com.solviria.app.page.login

// UI state class
data class LoginUiState(
        val isPrivacyChecked: Boolean
    )
