/*
 * A result is either Ok, holding an email and user id, or Error, holding a message; being sealed,
 * a when over it can cover both cases exhaustively.
 */
package com.veldeza.app

sealed class AuthResult {
    data class Ok(val email: String, val userId: String) : AuthResult()
    data class Error(val message: String) : AuthResult()
}
