/*
 * Passes the redirect intent's data URI, which may be null, to OAuthManager.handleRedirect, then
 * finishes at once.
 */
package it.agap.imum2

import android.app.Activity
import android.os.Bundle
import it.agap.imum2.oauth.OAuthManager

class OAuthRedirectActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OAuthManager.handleRedirect(intent?.data)
        finish()
    }
}
