/*
 * Creates an account from the login card's fields and shows the returned error on failure; on
 * success it toasts, hides the card, refetches the subscription and refreshes the UI.
 */
package com.veldeza.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton

/** Sign-up handler for the login card. */
internal suspend fun MainActivity.signUpAction(
    signUpBtn: MaterialButton,
    emailField: EditText,
    passwordField: EditText,
    errorText: TextView,
) {
    signUpBtn.isEnabled = false
    val email = emailField.text.toString().trim()
    val password = passwordField.text.toString()
    val result = AuthManager.signUp(email, password)
    // The button is re-enabled before the result is checked, so it is usable again after either
    // outcome.
    signUpBtn.isEnabled = true
    when (result) {
        is AuthResult.Ok -> {
            Toast.makeText(this, "Account created ✔ — checking subscription…", Toast.LENGTH_LONG).show()
            // Unlike sign-in, this path leaves Prefs.loginSkipped as it was.
            loginCard.visibility = View.GONE
            AuthManager.fetchSubscription()
            refreshUi()
        }
        is AuthResult.Error -> {
            errorText.text = result.message
            errorText.visibility = View.VISIBLE
        }
    }
}
