/*
 * Routes login-screen clicks by the action given at construction: to the fragment's next handler,
 * to the forgot-password page, or to navigation to sign-up.
 */
package app.login.ui

import android.content.Context
import android.view.View
import androidx.navigation.ActionOnlyNavDirections
import app.email.domain.navigateWithDirections
import app.email.domain.openUrl
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.AppBuildInfo as EnvConfig
import net.evvotec.anymeeting.ui.features.login.LoginFragment

// action 0: next button, 1: forgot password, any other: sign up
class LoginClickListener(
    val fragment: LoginFragment,
    val action: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> with(fragment) {
                onNextClicked(v)
            }
            1 -> {
                val context: Context? = fragment.context
                // A fragment with no context, such as one already detached, makes this click do
                // nothing.
                if (context != null) {
                    // The forgot-password string resource is formatted with the build's base host.
                    val url = context.getString(R.string.forgot_password_url, EnvConfig.BASE_HOST)
                    context.openUrl(url)
                }
            }
            else -> fragment.navigateWithDirections(
                ActionOnlyNavDirections(R.id.action_loginFragment_to_signUpFragment)
            )
        }
    }
}
