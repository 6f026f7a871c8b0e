/*
 * Drives a sign-in screen that validates an e-mail, asks the interactor whether that address signs
 * in through a web view or with a password, and turns the resulting LoginResult into a one-time
 * bundle event. A single MediatorLiveData of LoginStep is the source of truth, and the many
 * derived LiveData map it to visibility flags, texts and an analytics screen name. E-mail and
 * password work runs in viewModelScope coroutines on Dispatchers.IO, so those paths update state
 * with postValue. loadingJob keeps the latest job so a back press can cancel it. Failures go
 * through reportError, which sends them to the e-mail, password, network or unknown error event
 * depending on the current step.
 */
package net.evvotec.anymeeting.ui.features.login

import app.auth.LoginResult
import analytics.Analytics
import android.os.Bundle
import android.text.Html
import android.webkit.CookieManager
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import auth.login.AuthCodeInterceptor
import com.necam.mobilemeetings.R
import app.domain.meeting.LoginInteractor
import errors.PageError
import errors.PageError.PageErrorType
import app.util.event.Event
import app.util.event.map2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.meeting.dialogs.UiLoginDataMapper
import net.evvotec.anymeeting.BuildConfig
import app.util.Patterns.emailPattern
import resources.ResourcesProvider
import result.Outcome

class LoginViewModel(
    private val loginInteractor: LoginInteractor,
    private val uiLoginDataMapper: UiLoginDataMapper,
    private val resourcesProvider: ResourcesProvider
) : ViewModel() {

    /**
     * Built with the interactor's base URL and this view model's scope; its loading and authResult
     * streams feed step and authResult below.
     */
    val loginStateHolder = AuthCodeInterceptor(loginInteractor.baseUrl, viewModelScope)

    /**
     * Starts at EMAIL. Every emission of loading calls onWebViewVisibilityChanged, whatever the
     * Boolean value is.
     */
    private val step = MediatorLiveData<LoginStep>().apply {
        val email: LoginStep = LoginStep.EMAIL
        value = email
        addSource(loginStateHolder.loading) {
            onWebViewVisibilityChanged(this, it)
        }
    }
    private var email = ""
    private var password = ""
    /**
     * Web-view results arrive through onAuthResult, which posts the final LoginResult here;
     * performLogin posts here directly.
     */
    private val authResult: MediatorLiveData<LoginResult> = MediatorLiveData<LoginResult>().apply {
        addSource(loginStateHolder.authResult, this@LoginViewModel::onAuthResult)
    }
    // The view model is the activity's, so it outlives a sign-out: each result is handed on once,
    // and the next sign-in starts again at the e-mail step.
    val authBundle = authResult.map2 {
        step.value = LoginStep.EMAIL
        Event(uiLoginDataMapper.mapLoginResultToBundle(it))
    }
    /**
     * Created disabled, so it only receives back presses after isEnabled is set to true.
     */
    val backPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            val stepToPost = LoginStep.EMAIL

            // Stops a running check or login before the step is reset below.
            loadingJob?.cancel(null)

            // Leaving the web view returns to the email step and clears the pending login URL.
            if (step.value in webViewStates) {
                step.postValue(stepToPost)
                verificationResult.postValue(Event(""))
            } else {
                // PASSWORD_PROGRESS falls back to PASSWORD; every other non-web step, such as
                // PASSWORD, EMAIL_PROGRESS or WEB_VIEW_PRELOAD, returns to EMAIL without clearing
                // verificationResult.
                step.postValue(
                    if (step.value == LoginStep.PASSWORD_PROGRESS) LoginStep.PASSWORD else stepToPost
                )
            }
        }
    }
    val isNotEmailStep: LiveData<Boolean> = step.map2 { it != LoginStep.EMAIL }

    val isWebViewStep: LiveData<Boolean> =
        step.map2 { it in arrayOf(LoginStep.WEB_VIEW, LoginStep.WEB_VIEW_PROGRESS) }
    /**
     * WEB_VIEW_PRELOAD is listed in progressStates, so the preload phase counts as in progress.
     */
    val isNotInProgress: LiveData<Boolean> = step.map2 { it !in progressStates }
    val isNotWebView: LiveData<Boolean> = step.map2 { it !in webViewStates }

    val isInProgress: LiveData<Boolean> = step.map2 { it in progressStates }
    /**
     * emailStates include WEB_VIEW_PRELOAD, so the e-mail form stays shown while the web view is
     * prepared.
     */
    val isEmailStep: LiveData<Boolean> = step.map2 { it in emailStates }
    val isPasswordStep: LiveData<Boolean> = step.map2 { it in passwordStates }
    val isWebViewPreload: LiveData<Boolean> = step.map2 { it == LoginStep.WEB_VIEW_PRELOAD }
    /**
     * Hidden during EMAIL_PROGRESS, even when the build flag allows registration.
     */
    val isRegistrationAvailable = step.map2 {
        BuildConfig.HAS_REGISTRATION && it == LoginStep.EMAIL
    }

    val title: LiveData<String> =
        step.map2 {
            if (it in emailStates) {
                resourcesProvider.getString(R.string.email_verification_title)
            } else {
                resourcesProvider.getString(R.string.password_verification_title)
            }
        }
    val buttonText: LiveData<String> = step.map2 {
        if (it in emailStates) {
            resourcesProvider.getString(R.string.button_next)
        } else {
            resourcesProvider.getString(R.string.button_login)
        }
    }

    /**
     * The e-mail is read when step emits, so the password subtitle shows the address as it was
     * when the step changed; the string resource is parsed as HTML.
     */
    val subtitle: LiveData<CharSequence> = step.map2 {
        if (it in emailStates) {
            resourcesProvider.getString(R.string.email_verification_subtitle)
        } else {
            Html.fromHtml(
                resourcesProvider.getString(
                    R.string.password_verification_subtitle,
                    email
                ),
                Html.FROM_HTML_MODE_LEGACY,
                null,
                null
            )
        }
    }

    val secondarySubtitle: LiveData<String> = step.map2 {
        if (it in emailStates) {
            ""
        } else {
            resourcesProvider.getString(R.string.password_verification_subtitle2)
        }
    }

    /**
     * Carries the login URL for the web view; the back callback posts an empty string to drop a
     * pending URL.
     */
    val verificationResult: MutableLiveData<Event<String>> = MutableLiveData()

    /**
     * The error events are reset to null whenever the matching field is edited.
     */
    val emailError: MutableLiveData<Event<String>> = MutableLiveData()
    val passwordError: MutableLiveData<Event<String>> = MutableLiveData()

    val networkError = MutableLiveData<Event<String>>()

    val unknownError = MutableLiveData<Event<String>>()

    /**
     * Each step change sets a base screen name. Any unknownError emission, including null, gives
     * "error". A null password or e-mail error restores that field's name, and a non-null one
     * gives "error".
     */
    val loginScreenName =
        MediatorLiveData<String>().apply {
            addSource(step) {
                mapStepToScreenName(this, it)
            }

            addSource(unknownError) {
                postValue("error")
            }
            addSource(passwordError) {
                postValue(if (it != null) "error" else "login_password")
            }
            addSource(emailError) {
                postValue(if (it != null) "error" else "login_email")
            }
        }

    fun isSsoAvailable() = loginInteractor.hasAccount()

    private var loadingJob: Job? = null
    /**
     * Only EMAIL and PASSWORD start work; in any other step the job does nothing, so taps during
     * progress are ignored.
     */
    fun onContinueButtonClick() {
        loadingJob = viewModelScope.launch(Dispatchers.IO) {
            when (step.value) {
                LoginStep.EMAIL -> {
                    step.postValue(LoginStep.EMAIL_PROGRESS)
                    validateEmail()
                }

                LoginStep.PASSWORD -> {
                    step.postValue(LoginStep.PASSWORD_PROGRESS)
                    performLogin()
                }

                else -> {
                }
            }
        }
    }

    fun onEmailChanged(text: String) {
        email = text
        emailError.postValue(null)
    }

    fun onPasswordChanged(text: String) {
        password = text
        passwordError.postValue(null)
    }

    /**
     * Also removes all WebView cookies, which drops any session set during the web-view login.
     */
    override fun onCleared() {
        super.onCleared()

        viewModelScope.cancel()

        CookieManager.getInstance()?.removeAllCookies(null)
    }

    /**
     * Each *_PROGRESS value marks the period while its step's request runs; WEB_VIEW_PRELOAD
     * covers the time between getting the login URL and the first loading report.
     */
    enum class LoginStep {
        EMAIL,
        EMAIL_PROGRESS,
        PASSWORD,
        PASSWORD_PROGRESS,
        WEB_VIEW_PRELOAD,
        WEB_VIEW,
        WEB_VIEW_PROGRESS
    }

    /**
     * Runs on viewModelScope's default dispatcher. The step is not changed here on failure, so the
     * screen stays in its current web-view step while reportError shows the message.
     */
    internal fun onAuthResult(authResult: Outcome<*>) {
        loadingJob = viewModelScope.launch {
            val loginOutcome: Outcome<LoginResult> = loginInteractor.performWebViewLogin(authResult)
            with(loginOutcome) {
                if (error != null) {
                    reportError(error)
                } else {
                    Analytics.logEvent("login", bundleInitializer = StsMethodLogger)
                    this@LoginViewModel.authResult.postValue(value)
                }
            }
        }
    }

    private fun resourceEvent(resource: Int): Event<String> {
        return Event(resourcesProvider.getString(resource))
    }

    /**
     * An AUTH error is assigned by step: password states give the invalid-password text, e-mail
     * states (including WEB_VIEW_PRELOAD) give the invalid-e-mail text, and web-view states give
     * the unknown error. For example, AUTH during WEB_VIEW raises unknownError.
     */
    private fun reportError(exception: Exception?) {
        var pageError: PageError =
            uiLoginDataMapper.mapExceptionToPageError(exception)
        with(pageError) {
            printStackTrace()
            when (type) {
                PageErrorType.AUTH -> {
                    if (step.value in passwordStates) {
                        passwordError.postValue(resourceEvent(R.string.validation_password_invalid))
                    } else {
                        if (step.value in emailStates) {
                            emailError.postValue(resourceEvent(R.string.validation_email_invalid))
                        } else {
                            unknownError.postValue(resourceEvent(R.string.error_unknown))
                        }
                    }
                }

                PageErrorType.NETWORK -> {
                    networkError.postValue(resourceEvent(R.string.error_no_internet))
                }

                PageErrorType.UNKNOWN -> {
                    unknownError.postValue(resourceEvent(R.string.error_unknown))
                }
            }
        }
    }

    private suspend fun performLogin() {
        // Uses isEmpty, so a whitespace-only password is still sent, unlike the isBlank check on
        // the e-mail.
        if (password.isEmpty()) {
            step.postValue(LoginStep.PASSWORD)
            passwordError.postValue(resourceEvent(R.string.validation_password_empty))
            return
        }

        var loginOutcome: Outcome<LoginResult> = loginInteractor.performLegacyLogin(email, password)
        with(loginOutcome) {
            if (error != null) {
                // postValue does not change step.value at once, so reportError still sees
                // PASSWORD_PROGRESS, which is in passwordStates, and picks the password error.
                step.postValue(LoginStep.PASSWORD)
                reportError(error)
            } else {
                Analytics.logEvent("login", bundleInitializer = LegacyMethodLogger)
                authResult.postValue(value)
            }
        }
    }

    /**
     * Checks run in order: blank, then pattern, then the remote lookup. Only an address that
     * passes both local checks reaches the interactor.
     */
    private suspend fun validateEmail() {
        if (email.isBlank()) {
            step.postValue(LoginStep.EMAIL)
            emailError.postValue(resourceEvent(R.string.validation_email_empty))
            return
        }

        val isValidMail = emailPattern().matcher(email).matches()

        if (isValidMail.not()) {
            step.postValue(LoginStep.EMAIL)
            emailError.postValue(resourceEvent(R.string.validation_email_invalid))
            return
        }

        checkIsAdUser()
    }

    private suspend fun checkIsAdUser() {
        val isAdUserOutcome: Outcome<Boolean> = loginInteractor.isAdStsUser(email)
        with(isAdUserOutcome) {
            if (error != null) {
                // step.value is still EMAIL_PROGRESS when reportError reads it, so an AUTH error
                // is shown as an invalid e-mail.
                step.postValue(LoginStep.EMAIL)
                reportError(error)
                return
            }

            // A null value counts as false and leads to the password step.
            val hasAdSts = value == true

            if (hasAdSts.not()) {
                step.postValue(LoginStep.PASSWORD)
                return
            }
            // The URL is posted after the preload step; the web view's first loading report then
            // moves the step to WEB_VIEW.
            step.postValue(LoginStep.WEB_VIEW_PRELOAD)

            verificationResult.postValue(Event(loginInteractor.getLoginUrl(email)))
        }
    }

    /**
     * WEB_VIEW_PRELOAD is in progressStates and emailStates but not in webViewStates, which is why
     * back during preload takes the non-web branch.
     */
    companion object {
        private val progressStates = arrayOf(
            LoginStep.EMAIL_PROGRESS,
            LoginStep.PASSWORD_PROGRESS,
            LoginStep.WEB_VIEW_PROGRESS,
            LoginStep.WEB_VIEW_PRELOAD
        )
        private val webViewStates = arrayOf(LoginStep.WEB_VIEW, LoginStep.WEB_VIEW_PROGRESS)
        private val emailStates = arrayOf(
            LoginStep.EMAIL,
            LoginStep.EMAIL_PROGRESS,
            LoginStep.WEB_VIEW_PRELOAD
        )
        private val passwordStates = arrayOf(LoginStep.PASSWORD, LoginStep.PASSWORD_PROGRESS)

        /**
         * A null state and WEB_VIEW_PRELOAD both fall through to "login_email".
         */
        internal fun mapStepToScreenName(
            mediatorLiveData: MediatorLiveData<String>,
            state: LoginStep?
        ) {
            mediatorLiveData.postValue(
                when (state) {
                    in passwordStates -> "login_password"
                    in webViewStates -> "login_web"
                    else -> "login_email"
                }
            )
        }

        // Once the web view reports back, a pending or shown web view step switches to WEB_VIEW.
        internal fun onWebViewVisibilityChanged(
            mediatorLiveData: MediatorLiveData<LoginStep>,
            isLoading: Boolean?
        ) {
            // isLoading is not read. For example, a loading report while on PASSWORD leaves
            // PASSWORD, but one during WEB_VIEW_PROGRESS resets it to WEB_VIEW.
            if (mediatorLiveData.value in webViewStates || mediatorLiveData.value == LoginStep.WEB_VIEW_PRELOAD) {
                mediatorLiveData.value =
                    LoginStep.WEB_VIEW
            }
        }

    }
}
