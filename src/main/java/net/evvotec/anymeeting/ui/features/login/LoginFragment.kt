/*
 * Hosts the login screen, whose email, password and web-view steps are driven by LoginViewModel
 * LiveData. When SSO is available, onCreateView creates no view and navigates on at once.
 * Otherwise onViewCreated sends text edits, editor actions and button clicks to the view model and
 * registers coded LoginObserver instances for each LiveData. Public methods such as onUrlChanged,
 * onLoginResult and onBackEnabledChanged take values from outside this class and drive the web
 * view, navigation and the back-press callback. The web view's state is saved with the fragment
 * and restored only into an empty web view.
 */
package net.evvotec.anymeeting.ui.features.login

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import bundle.BaseFragment
import bundle.BundleRestorer
import com.google.android.material.textfield.TextInputEditText
import com.necam.mobilemeetings.R
import app.util.event.Event
import app.email.domain.getFragmentArgumentString
import app.email.domain.hideKeyboard
import app.email.domain.navigateFromFragment
import extensions.sharedViewModel
import app.login.ui.LoginClickListener
import app.login.ui.LoginStateObserver as LoginObserver

class LoginFragment : BaseFragment(R.layout.fragment_login) {

    private val viewModel: LoginViewModel by sharedViewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returning null means no view is created and onViewCreated is not called, so the later
        // lifecycle methods must allow for view being null.
        return if (viewModel.isSsoAvailable()) {
            navigateToNext()
            null
        } else {
            super.onCreateView(inflater, container, savedInstanceState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // view is null on the SSO path and after the view is destroyed; in those cases nothing is
        // saved.
        val webView: WebView? = view?.findViewById(R.id.webView)
        webView?.saveState(outState)
    }

    override fun onStop() {
        super.onStop()

        // Safe call for the same reason: with no view there is no field to hide the keyboard from.
        val passwordEditText: TextInputEditText? = view?.findViewById(R.id.passwordEditText)
        passwordEditText?.let {
            it.hideKeyboard()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The register hint string is parsed as HTML, so its tags render as styled text.
        requireView().findViewById<TextView>(R.id.buttonRegister).text = Html.fromHtml(
            getString(R.string.register_hint)
        )

        // The callback is removed with the view's lifecycle; onBackEnabledChanged decides whether
        // it consumes back presses.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            viewModel.backPressedCallback
        )

        val webView: WebView = requireView().findViewById(R.id.webView)

        // Restore the saved web view state only when no page is loaded yet
        savedInstanceState?.let {
            // A web view that already shows a page keeps it. After a restore, setupWebView runs
            // again so the restored page has JavaScript enabled and the view model's client
            // attached.
            if (webView.url.isNullOrBlank()) {
                webView.restoreState(it)
                setupWebView()
            }
        }

        requireView().findViewById<EditText>(R.id.emailEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                // Each edit, including the prefill below, is passed on to the view model as a full
                // string.
                viewModel.onEmailChanged(editable.toString())
            }
        })

        // Prefills the email from the fragment arguments only on first creation, so edits survive
        // recreation. The watcher is already attached, so setText also reports this email to the
        // view model.
        if (savedInstanceState == null) {
            (requireView().findViewById<TextInputEditText>(R.id.emailEditText)).setText(
                getFragmentArgumentString(R.string.arg_navigation_email)
            )
        }

        requireView().findViewById<EditText>(R.id.passwordEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                viewModel.onPasswordChanged(editable.toString())
            }
        })

        (requireView().findViewById<TextInputEditText>(R.id.emailEditText)).setOnEditorActionListener(
            OnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    // On either field, the keyboard's Next action submits the current step instead
                    // of moving focus, and returning true consumes the action.
                    viewModel.onContinueButtonClick()
                    return@OnEditorActionListener true
                }

                // Other editor actions fall through to the default handling.
                false
            }
        )
        (requireView().findViewById<TextInputEditText>(R.id.passwordEditText)).setOnEditorActionListener(
            OnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    viewModel.onContinueButtonClick()
                    return@OnEditorActionListener true
                }

                false
            }
        )

        // One click-listener class serves all three buttons; each button gets its own code.
        requireView().findViewById<Button>(R.id.buttonNext).setOnClickListener(LoginClickListener(this, 0))

        requireView().findViewById<TextView>(R.id.buttonForgotPassword).setOnClickListener(LoginClickListener(this, 1))

        requireView().findViewById<TextView>(R.id.buttonRegister).setOnClickListener(LoginClickListener(this, 2))

        // The LoginObserver code picks which view update runs, from 0 to 19; each code is used
        // once and matches the type of the value observed.
        viewModel.loginScreenName.observe(
            viewLifecycleOwner,
            LoginObserver(this, 15)
        )
        viewModel.title.observe(
            viewLifecycleOwner,
            LoginObserver(this, 2)
        )
        viewModel.isWebViewStep.observe(
            viewLifecycleOwner,
            LoginObserver(this, 17)
        )
        viewModel.isEmailStep.observe(
            viewLifecycleOwner,
            LoginObserver(this, 18)
        )
        viewModel.isPasswordStep.observe(
            viewLifecycleOwner,
            LoginObserver(this, 19)
        )
        viewModel.isRegistrationAvailable.observe(
            viewLifecycleOwner,
            LoginObserver(this, 0)
        )
        viewModel.isWebViewPreload.observe(
            viewLifecycleOwner,
            LoginObserver(this, 1)
        )
        viewModel.subtitle.observe(
            viewLifecycleOwner,
            LoginObserver(this, 4)
        )
        viewModel.buttonText.observe(
            viewLifecycleOwner,
            LoginObserver(this, 3)
        )
        viewModel.secondarySubtitle.observe(
            viewLifecycleOwner,
            LoginObserver(this, 5)
        )
        viewModel.isInProgress.observe(
            viewLifecycleOwner,
            LoginObserver(this, 7)
        )
        viewModel.isNotInProgress.observe(
            viewLifecycleOwner,
            LoginObserver(this, 6)
        )
        viewModel.verificationResult.observe(
            viewLifecycleOwner,
            LoginObserver(this, 8)
        )
        viewModel.emailError.observe(
            viewLifecycleOwner,
            LoginObserver(this, 9)
        )
        viewModel.passwordError.observe(
            viewLifecycleOwner,
            LoginObserver(this, 10)
        )
        viewModel.networkError.observe(
            viewLifecycleOwner,
            LoginObserver(this, 11)
        )
        viewModel.isNotEmailStep.observe(
            viewLifecycleOwner,
            LoginObserver(this, 13)
        )
        viewModel.unknownError.observe(
            viewLifecycleOwner,
            LoginObserver(this, 12)
        )
        viewModel.isNotWebView.observe(
            viewLifecycleOwner,
            LoginObserver(this, 16)
        )
        // The login result observer is registered last, after every other view-state observer.
        viewModel.authBundle.observe(
            viewLifecycleOwner,
            LoginObserver(this, 14)
        )
    }

    /**
     * Called both after a state restore and before each non-blank URL load, so settings and client
     * are applied again each time.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val webView: WebView = requireView().findViewById(R.id.webView)

        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // Uses cached resources when available, even stale ones, and loads from the network only
        // otherwise.
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        // The view model's state holder receives the web view's page callbacks.
        webView.webViewClient = viewModel.loginStateHolder
    }

    fun onUrlChanged(event: Event<*>) {
        // The event content must be a String or null; any other type makes this cast throw.
        val url: String? = event.getContentIfNotHandled() as String?
        if (url != null) {
            // A blank URL is still loaded, but without applying the settings again.
            if (!url.isBlank()) {
                setupWebView()
            }

            val webView: WebView = requireView().findViewById(R.id.webView)
            webView.loadUrl(url)
        }
    }

    /**
     * When the activity is a BundleRestorer, no navigation happens here; onLoginResult hands the
     * bundle to the activity instead. On the SSO path in onCreateView, such an activity gets
     * nothing from this call.
     */
    private fun navigateToNext() {
        if (activity !is BundleRestorer) {
            navigateFromFragment(R.id.action_loginFragment_proceed_next)
        }
    }

    /**
     * A null bundle (no login result yet, or one already handed on) does nothing.
     */
    fun onLoginResult(bundle: Bundle?) {
        bundle?.let {
            navigateToNext()

            (activity as? BundleRestorer)?.restoreState(it)
        }
    }

    fun onNextClicked(view: View) = viewModel.onContinueButtonClick()

    /**
     * Turns the back callback registered in onViewCreated on or off; when it is off, back presses
     * go to the next handler.
     */
    fun onBackEnabledChanged(enabled: Boolean) {
        viewModel.backPressedCallback.isEnabled = enabled
    }
}
