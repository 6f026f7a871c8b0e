/*
 * Declared as operator invoke, so an instance is called like a function.
 */
package app.logout

/**
 * Tells whether a user is signed in.
 */
interface IsLoggedInUseCase {
    operator fun invoke(): Boolean
}
