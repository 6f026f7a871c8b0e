/*
 * Hosts the notes web page and drives it from Kotlin. Construction sets focusability from remote
 * config, enables JavaScript and starts loading the page. The inner client then marks the page
 * loaded, shows the page toolbar and passes the stored Firebase data to it. Script calls go
 * through runJs, which drops any call made before the load. On a connection error a network
 * callback waits for internet and reloads; detach and attach pause and resume that wait, and
 * loadNotes ends it.
 */
package net.evvotec.anymeeting.ui.features.meeting.notes.view

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.AttributeSet
import android.webkit.WebView
import androidx.lifecycle.MutableLiveData
import app.firebase.FirebaseInfo
import app.logging.LogManager
import app.meeting.rtc.RemoteConfig
import bundle.BaseWebViewClient
import net.evvotec.anymeeting.AppBuildInfo

@SuppressLint("SetJavaScriptEnabled")
class NotesWebView(context: Context, attrs: AttributeSet) : WebView(context, attrs) {

    private val logger = LogManager.createLogger("NotesWebView", "UI")

    private val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val networkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()
    /**
     * ConnectivityManager invokes this off the UI thread, so the reload is posted onto the view's
     * thread. Every register and unregister site checks the registered flag first, so the callback
     * is never registered twice or unregistered while absent.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {

        var registered = false

        override fun onAvailable(network: Network) {
            post(::reload)
        }
    }

    private val webViewClient = NotesWebViewClient()

    private var firebaseInfo: FirebaseInfo? = null
    /**
     * Set when detaching unregisters a live callback, so the next attach registers it again;
     * loadNotes clears it.
     */
    private var reconnectPending = false
    /**
     * Receives the client's loading flag through setLoading and starts as true; the fragment
     * observes it.
     */
    val scriptLoaded = MutableLiveData(true)

    /**
     * Reporting the view as a text editor lets the input method attach to it for typing into the
     * page.
     */
    override fun onCheckIsTextEditor() = true

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (reconnectPending && !networkCallback.registered) {
            reconnectPending = false
            networkCallback.registered = true
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
        }
    }

    /**
     * While the view is detached, no network event can trigger a reload; the pending flag carries
     * the wait over to the next attach.
     */
    override fun onDetachedFromWindow() {
        if (networkCallback.registered) {
            connectivityManager.unregisterNetworkCallback(networkCallback)
            networkCallback.registered = false
            reconnectPending = true
        }
        super.onDetachedFromWindow()
    }

    /**
     * Runs after the property initializers above, so webViewClient and the network callback exist
     * before the client is installed and the first load starts.
     */
    init {
        val notesWritable = RemoteConfig.isNotesWebViewWritable()
        isFocusable = notesWritable
        isFocusableInTouchMode = notesWritable
        settings.javaScriptEnabled = true
        addJavascriptInterface(Interface(), "Android")
        setWebViewClient(webViewClient)
        loadNotes()
    }

    /**
     * Calls made before the page has loaded are logged and dropped, not queued, which is why
     * onPageLoaded replays initFirebase with the stored info. An exception thrown by the call is
     * caught in the page and its message is handed to Android.onError.
     */
    private fun runJs(function: String, args: String) {
        if (webViewClient.isLoaded()) {
            logger.log("Invoke js $function($args)")
            evaluateJavascript(
                "try { $function($args) } catch(error) { Android.onError(error.message); }",
                {}
            )
        } else {
            logger.log("Script not loaded. Refused executing $function($args)")
        }
    }

    /**
     * Builds JavaScript source text recursively. Lists become [a,b] and maps become {key: value},
     * with keys written as their plain toString. A null map value or a top-level null becomes
     * null. Strings escape backslashes first, so the escapes added afterwards are not doubled.
     * Examples: listOf("it's", 2) gives ['it\'s',2], and mapOf("room" to "a\nb") gives {room:
     * 'a\nb'}.
     */
    @Suppress("UNCHECKED_CAST")
    private fun toJsLiteral(obj: Any?): String = when (obj) {
        is List<*> -> obj.joinToString(
            separator = ",",
            prefix = "[",
            postfix = "]"
        ) { toJsLiteral(it) }
        is Map<*, *> -> (obj as Map<Any?, Any?>).keys
                .mapNotNull { key -> "$key: ${obj[key]?.let { toJsLiteral(it) }}" }
                .joinToString(
                    ", ",
                    "{",
                    "}"
                )
        is String -> "'" + obj.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r") + "'"
        else -> "$obj"
    }

    private inner class NotesWebViewClient : BaseWebViewClient() {

        private var loaded: Boolean = false

        /**
         * loaded is set first because setToolbarVisible and initFirebase both go through runJs,
         * which checks it.
         */
        override fun onPageLoaded(hasError: Boolean) {
            loaded = true
            setToolbarVisible(RemoteConfig.isNotesWebViewWritable())
            initFirebase(firebaseInfo)
            if (RemoteConfig.isNotesWebViewWritable()) {
                requestFocus()
            }
        }

        /**
         * Starts waiting for an internet-capable network; the callback's onAvailable then reloads
         * the page.
         */
        override fun onConnectionError() {
            if (!networkCallback.registered) {
                networkCallback.registered = true
                connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
            }
        }

        override fun onEmptyPage() {
        }

        override fun onInvalidUrl() {
        }

        override fun setLoading(isLoading: Boolean) {
            scriptLoaded.value = isLoading
        }

        fun isLoaded(): Boolean {
            return loaded
        }
    }

    fun setToolbarVisible(visible: Boolean) {
        runJs("notes.toggleToolbar", visible.toString())
    }

    /**
     * A fresh load is under way, so any wait for a network is ended; a later connection error
     * registers the callback again.
     */
    fun loadNotes() {
        loadUrl(NOTES_URL)
        reconnectPending = false
        if (networkCallback.registered) {
            connectivityManager.unregisterNetworkCallback(networkCallback)
            networkCallback.registered = false
        }
    }

    /**
     * The info is stored even when the page has not loaded and runJs drops the call, so
     * onPageLoaded can apply it later. A null info is only logged and leaves any earlier stored
     * info in place.
     */
    fun initFirebase(info: FirebaseInfo?) {
        if (info == null) {
            logger.log("Notes init failed. Empty firebase info")
        } else {
            firebaseInfo = info
            runJs("notes.init", toJsLiteral(info.data))
        }
    }

    private class Interface {

        private val logger = LogManager.createLogger("NotesWebView.JsInterface", "UI")
    }

    companion object {
        @Deprecated("")
        private val NOTES_URL =
            "https://meeting.${AppBuildInfo.baseDomain()}/notes.html"
    }
}
