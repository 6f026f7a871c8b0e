/*
 * View, Bundle, Fragment and navigation helpers for the UI layer. The inset helpers install
 * window-insets listeners that apply system insets as padding or margin. The consume functions
 * read a value by string-resource key and then remove it, so each value is handled once. Fragment
 * navigation uses the fragment's own NavController when its current destination declares the
 * action, and otherwise falls back to the activity's navHostFragment controller, whose failures
 * are logged instead of thrown. showDialogFragment adds a dialog only while its target fragment is
 * still held by the chosen FragmentManager.
 */
package app.email.domain

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.DimenRes
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import app.dialog.DialogIdProvider
import app.logging.LogManager
import com.necam.mobilemeetings.R
import insets.MarginInsetsListener
import insets.PaddingInsetsListener

/**
 * post defers the runnable to the view's message queue, so it runs after both listeners are
 * installed and this call has returned.
 */
fun View.installInsetsListener() {
    setOnSystemUiVisibilityChangeListener(SystemUiVisibilityListener(this))
    setOnApplyWindowInsetsListener(PaddingInsetsListener())
    post(ViewActionRunnable(this, 1))
}

/**
 * Besides returning the top system-window inset, this applies it once right away through a
 * MarginInsetsListener with bottom, left and right disabled, and leaves that listener installed.
 * The result is 0 when the context is not an Activity or the root insets are not yet available.
 */
fun View.getStatusBarHeight(): Int {
    val stableWindowInsets = (context as? Activity)?.window?.decorView?.rootWindowInsets
    val marginInsetListener = MarginInsetsListener(bottom = false, left = false, right = false)
    stableWindowInsets?.let {
        marginInsetListener.onApplyWindowInsets(this, it)
    }
    setOnApplyWindowInsetsListener(marginInsetListener)
    return stableWindowInsets?.systemWindowInsetTop ?: 0
}

/**
 * Replaces any existing insets listener with a padding listener that has left and right turned
 * off.
 */
fun View.ignoreInsets(){
    setOnApplyWindowInsetsListener(PaddingInsetsListener(right = false, left = false))
}

/**
 * The listener is removed first so a later insets dispatch cannot reapply margins; views whose
 * layoutParams have no margins are left unchanged.
 */
fun View.clearMargins(){
    setOnApplyWindowInsetsListener(null)
    (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
        leftMargin  = 0
        topMargin = 0
        rightMargin = 0
        bottomMargin = 0
    }
}

/**
 * Read-once: the key is removed after reading, so a second call returns false, and a null bundle
 * or context returns false without resolving the key.
 */
fun Bundle?.consumeBoolean(context: Context?, @StringRes key: Int):Boolean{
    var res = false
    if(this != null && context != null){
        val k = context.getString(key)
        res = getBoolean(k)
        remove(k)
    }
    return res
}

/**
 * For example, with a default of -1 the result is -1 when the key is absent or the bundle or
 * context is null; a present key is returned and then removed.
 */
fun Bundle?.consumeInt(context: Context?, @StringRes key: Int, default: Int):Int{
    var res = default
    if(this != null && context != null){
        val k = context.getString(key)
        res = getInt(k, default)
        remove(k)
    }
    return res
}

/**
 * Returns null for a missing key or a null bundle or context, and removes the key after reading.
 */
fun Bundle?.consumeString(context: Context?, @StringRes key: Int):String?{
    var res: String? = null
    if(this != null && context != null){
        val k = context.getString(key)
        res = getString(k)
        remove(k)
    }
    return res
}

/**
 * NavHostFragment.findNavController throws when the fragment is not inside a nav host; that case
 * becomes null here.
 */
private fun Fragment.findNavControllerForFragment(): NavController? {
    return try {
        NavHostFragment.findNavController(this)
    } catch (e: Exception) {
        null
    }
}

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
}

fun ViewGroup.inflateView(@LayoutRes layout: Int, attachToRoot: Boolean = false): View = LayoutInflater.from(context).inflate(layout, this, attachToRoot)

/**
 * Any exception from navigate, such as an id unknown from the current destination, is logged and
 * swallowed, so the caller never learns that navigation failed.
 */
fun NavController.navigateSafely(@IdRes destinationResId: Int,
                                 args: Bundle?,
                                 navOptions: NavOptions?,
                                 navigatorExtras: Navigator.Extras?) {
    try {
        navigate(destinationResId, args, navOptions, navigatorExtras)
    } catch (e: Exception) {
        LogManager.getLogger("NavController", "UI").e("Error trying to navigate to $destinationResId", e)
    }
}

/**
 * With popUpTo, the back stack is popped down to that destination but not including it, and an
 * identical top destination is reused; with null, default options apply.
 */
fun NavController.navigateWithPopUp(@IdRes destinationResId: Int, args: Bundle?, popUpTo: Int?) {
    var navOptions: NavOptions? = null
    if (popUpTo != null) {
        navOptions = NavOptions.Builder()
                .setPopUpTo(popUpTo, false)
                .setLaunchSingleTop(true)
                .build()
    }
    navigateSafely(destinationResId, args, navOptions, null)
}

fun Fragment.navigateFromFragment(@IdRes destinationResId: Int,
                                  args: Bundle? = null,
                                  navOptions: NavOptions? = null,
                                  navigatorExtras: Navigator.Extras? = null) {
    val fragmentNavCtrl = findNavControllerForFragment()
    // Only navigate with this controller when the current destination knows the action
    val canNavigate = fragmentNavCtrl?.let{
        // The graph stands in when the back stack is empty; getAction also searches the node's
        // parent graphs.
        val node = it.currentBackStackEntry?.destination ?: it.graph
        node.getAction(run { destinationResId }) != null
    } == true

    if (canNavigate) {
        // This call is not wrapped, because canNavigate has already confirmed that the action
        // resolves on this controller.
        fragmentNavCtrl?.navigate(destinationResId, args, navOptions, navigatorExtras)
    } else {
        // If no activity controller is found either, the call does nothing.
        findNavControllerFromActivity()?.navigateSafely(destinationResId, args, navOptions, navigatorExtras)
    }
}

/**
 * A null activity, a missing view with this id, or a view with no controller all produce null.
 */
private fun Fragment.findNavControllerFromActivity(): NavController? {
    return try {
        activity?.findNavController(R.id.navHostFragment)
    } catch (e: Exception) {
        null
    }
}

fun Fragment.findNavControllerSafely(): NavController? = findNavControllerForFragment() ?: findNavControllerFromActivity()

fun Fragment.navigateWithDirections(directions: NavDirections,
    navOptions: NavOptions? = null,
    navigatorExtras: Navigator.Extras? = null){
    navigateFromFragment(directions.actionId, directions.arguments)
}

/**
 * Returns false when neither the fragment nor the activity yields a controller.
 */
fun Fragment.navigateUp(): Boolean{
    return findNavControllerSafely()?.navigateUp() ?: false
}

fun Fragment.popBackStack(): Boolean{
    return findNavControllerSafely()?.popBackStack() ?: false
}

/**
 * Hidden views use GONE, so they take up no layout space.
 */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Focus is requested before showSoftInput because the input method shows only for a focused view.
 */
fun EditText.showKeyboard() {
    with(context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager) {
        requestFocus()
        showSoftInput(this@showKeyboard, 0)
    }
}

/**
 * Start and top padding are kept; end and bottom take dimension resources converted to pixels when
 * given, and otherwise keep their current values.
 */
fun View.setPaddingOptional(left: Int? = null, top: Int? = null, @DimenRes rightRes: Int? = null, @DimenRes bottomRes: Int? = null) {
    val startPadding = this.paddingStart
    val topPadding = this.paddingTop
    val endPadding = rightRes?.let { resources.getDimensionPixelSize(it) } ?: this.paddingEnd
    val bottomPadding = bottomRes?.let { resources.getDimensionPixelSize(it) } ?: this.paddingBottom
    this.setPaddingRelative(startPadding, topPadding, endPadding, bottomPadding)
}

/**
 * Returns early when the view has no layoutParams; missing arguments keep the current margins, and
 * reassigning layoutParams requests a new layout.
 */
fun View.setMarginsOptional(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    val params = this.layoutParams ?: return
    (params as? ViewGroup.MarginLayoutParams)?.apply {
        setMargins(left ?: marginStart, top ?: (this@setMarginsOptional.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0, marginEnd, bottom ?: (this@setMarginsOptional.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)
    }
    this.layoutParams = params
}

/**
 * Returns this either way for chaining; when the dialog is refused, only a warning is logged. The
 * tag comes from the argument, then DialogIdProvider's dialogId, then a constant.
 */
fun DialogFragment.showDialogFragment(
    targetFragment: Fragment?,
    fragmentManager: FragmentManager? = null,
    tag: String? = null,
    requestCode: Int = 101
): DialogFragment {
    val logger = LogManager.getLogger("DialogFragment", "UI")
    setTargetFragment(targetFragment, requestCode)
    // parentFragmentManager throws IllegalStateException when the target fragment is not attached
    // to a manager.
    val fm = fragmentManager ?: targetFragment?.parentFragmentManager
    val tagName = tag ?: (this as? DialogIdProvider)?.dialogId ?: "DIALOG_TAG"

    when {
        fm == null -> logger.w("No fragment manager specified for $tagName")
        // A null targetFragment is never in fm's list, so with no target the dialog is refused.
        !fm.fragments.contains(targetFragment) || targetFragment?.isRemoving == true ->
            logger.w("Refused to show $tagName: $fm does not contain target $targetFragment")
        else -> {
            fm.beginTransaction().apply {
                add(this@showDialogFragment, tagName)
                // commit schedules the add asynchronously, and it throws if the manager's state
                // has already been saved.
                commit()
            }
        }
    }
    return this
}
