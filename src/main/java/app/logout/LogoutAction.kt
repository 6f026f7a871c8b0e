/*
 * A suspend operator invoke: the action is called like a function, from inside a coroutine.
 */
package app.logout

/**
 * Signs the user out: local account and session first, then the server.
 */
interface LogoutAction {
    suspend operator fun invoke()
}
