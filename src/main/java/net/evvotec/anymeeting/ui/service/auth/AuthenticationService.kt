/*
 * Exposes an account authenticator to the Android account framework through binding. onCreate
 * builds the AccountAuthenticatorImpl, and onBind returns its binder. Start, stop and each bind
 * are logged.
 */
package net.evvotec.anymeeting.ui.service.auth

import android.accounts.AbstractAccountAuthenticator
import android.app.Service
import android.content.Intent
import android.os.IBinder
import authenticator.AccountAuthenticatorImpl
import app.logging.LogManager

/**
 * Authenticator service that controls a request for access to authorization service
 */
internal class AuthenticationService : Service() {
    private val authLogger = LogManager.getLogger("AuthenticationService", "Auth")
    /**
     * Set in onCreate, which the system calls before onBind, so onBind always finds it
     * initialised.
     */
    private lateinit var mAuthenticator: AbstractAccountAuthenticator

    override fun onCreate() {
        authLogger.log("[AuthenticationService started]")
        mAuthenticator = AccountAuthenticatorImpl(this)
    }

    override fun onDestroy() {
        authLogger.log("[AuthenticationService stopped]")
    }

    override fun onBind(intent: Intent): IBinder? {
        authLogger.log("[returning the AccountAuthenticator binder for intent:$intent]")
        // Each client gets the authenticator's own binder, not a service-specific one.
        return mAuthenticator.iBinder
    }
}
