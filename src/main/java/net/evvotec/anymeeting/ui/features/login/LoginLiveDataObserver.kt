/*
 * Observer whose integer code chooses what to do with each value. With the LiveData constructor,
 * codes 0 and 1 forward the value to static LoginViewModel helpers together with the target
 * MediatorLiveData, and codes 2 to 4 post "login_error" to that LiveData whenever the value is
 * non-null. The view-model constructor always uses AUTH_RESULT and forwards each value to
 * onAuthResult. Any code outside 0 to 4 reaches the else branch, which requires the target to be a
 * LoginViewModel.
 */
package net.evvotec.anymeeting.ui.features.login

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import result.Outcome

class LoginLiveDataObserver : Observer<Any?> {

    companion object {
        private const val STEP = 0
        private const val WEB_VIEW_VISIBILITY = 1
        private const val VERIFICATION_RESULT = 2
        private const val PASSWORD_ERROR = 3
        private const val EMAIL_ERROR = 4
        private const val AUTH_RESULT = 5
    }

    val code: Int

    // Either the observed MediatorLiveData or the LoginViewModel, depending on the code
    val target: Any

    constructor(liveData: MediatorLiveData<*>, code: Int) {
        this.code = code
        this.target = liveData
    }

    constructor(viewModel: LoginViewModel) {
        this.code = AUTH_RESULT
        this.target = viewModel
    }

    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Any?) {
        when (code) {
            STEP -> LoginViewModel.mapStepToScreenName(
                target as MediatorLiveData<String>,
                value as LoginViewModel.LoginStep?
            )
            WEB_VIEW_VISIBILITY -> LoginViewModel.onWebViewVisibilityChanged(
                target as MediatorLiveData<LoginViewModel.LoginStep>,
                value as Boolean?
            )
            VERIFICATION_RESULT -> {
                val liveData = target as MediatorLiveData<String>
                if (value != null) {
                    // postValue can be called from any thread and delivers on the main thread.
                    // Null values, such as a cleared error, post nothing.
                    liveData.postValue("login_error")
                }
            }
            PASSWORD_ERROR -> {
                val liveData = target as MediatorLiveData<String>
                if (value != null) {
                    liveData.postValue("login_error")
                }
            }
            EMAIL_ERROR -> {
                val liveData = target as MediatorLiveData<String>
                if (value != null) {
                    liveData.postValue("login_error")
                }
            }
            else -> (target as LoginViewModel).onAuthResult(value as Outcome<*>)
        }
    }
}
