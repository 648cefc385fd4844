/*
 * Signs in with the login card's fields, shows the returned error on failure, and on success hides
 * the card, refetches the subscription and refreshes the UI.
 */
package com.veldeza.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.button.MaterialButton

/** Sign-in handler for the login card. */
internal suspend fun MainActivity.signInAction(
    signInBtn: MaterialButton,
    emailField: EditText,
    passwordField: EditText,
    errorText: TextView,
) {
    // The button stays disabled while the suspended call runs, so a second tap cannot start
    // another sign-in.
    signInBtn.isEnabled = false
    val email = emailField.text.toString().trim()
    // Only the email is trimmed; the password is sent exactly as typed.
    val password = passwordField.text.toString()
    val result = AuthManager.signIn(email, password)
    signInBtn.isEnabled = true
    when (result) {
        is AuthResult.Ok -> {
            Prefs.loginSkipped = false
            loginCard.visibility = View.GONE
            // Re-check subscription now that we're signed in.
            AuthManager.fetchSubscription()
            refreshUi()
        }
        is AuthResult.Error -> {
            errorText.text = result.message
            errorText.visibility = View.VISIBLE
        }
    }
}
