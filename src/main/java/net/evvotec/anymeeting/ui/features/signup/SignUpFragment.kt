/*
 * Sign-up screen that shows a JavaScript-enabled web page and mirrors the view model's progress
 * and error state through observers. On a fresh start the page loads from the view model's sign-up
 * URL. On recreation the saved web view state is restored instead. The keyboard is hidden whenever
 * the fragment stops.
 */
package net.evvotec.anymeeting.ui.features.signup

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import com.necam.mobilemeetings.R
import analytics.Analytics
import bundle.BaseFragment
import extensions.viewModel
import kotlinx.android.synthetic.main.fragment_signup.*
import signup.SignUpObserver
import signup.SignUpViewModel

internal class SignUpFragment : BaseFragment(R.layout.fragment_signup) {

    private val viewModel: SignUpViewModel by viewModel()

    companion object {
        const val DEFAULT_VALUE = 0
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.apply {
            settings.apply {
                javaScriptEnabled = true
                // Serves cached pages when present and fetches from the network only otherwise.
                cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            }
            webViewClient = viewModel.repository
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView?.saveState(outState)
    }

    override fun onStart() {
        super.onStart()
        Analytics.logScreenChange(this, "signup")
    }

    override fun onStop() {
        super.onStop()
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Saved state is restored only into a web view that has no URL yet. For example, a
        // recreated fragment with saved state restores it, while a first launch with null state
        // loads the sign-up URL.
        if (savedInstanceState != null && webView.url.isNullOrBlank()) {
            webView.restoreState(savedInstanceState)
            setupWebView()
        } else {
            setupWebView()
            webView.loadUrl(SignUpViewModel.signUpUrl)
        }

        viewModel.inProgress.observe(viewLifecycleOwner, SignUpObserver(this, 0))
        viewModel.hasError.observe(viewLifecycleOwner, SignUpObserver(this, 1))
    }
}
