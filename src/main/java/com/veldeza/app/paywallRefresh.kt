package com.veldeza.app

import android.widget.Toast

/**
 * Re-check the user's subscription, refresh the UI and confirm when premium
 * is active.
 */
internal suspend fun MainActivity.paywallRefresh() {
    AuthManager.fetchSubscription()
    refreshUi()
    // Checked after the fetch; no message appears when premium is inactive.
    if (Prefs.hasPremium) {
        Toast.makeText(this, "Premium active ✔", Toast.LENGTH_LONG).show()
    }
}
