package loginform

import dialog.TextValue

/** The email form of the login page: its message, whether it can be sent, and the button. */
data class LoginFormState(
    val errorMessage: TextValue? = null,
    val isFormValid: Boolean = false,
    val isLoading: Boolean = false,
    val buttonVisibility: Boolean = false,
)
