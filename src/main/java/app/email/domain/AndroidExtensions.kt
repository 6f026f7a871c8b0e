/*
 * Extension helpers for fragments, bundles, image views and toasts. Avatars load through Picasso
 * with a circle crop. A null or blank URL, or an AccountManager default-avatar URL, falls back to
 * the bundled avatar drawable. The suspend variants load on the IO dispatcher and turn failures
 * into null, and loadAvatarIcon wraps that result as an IconCompat. The resource toast helpers
 * resolve the string first and then call the string overloads.
 */
package app.email.domain

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.Toast
import androidx.core.graphics.drawable.IconCompat
import androidx.fragment.app.Fragment
import com.necam.mobilemeetings.R
import com.squareup.picasso.Picasso
import app.coroutines.AppDispatchers
import kotlinx.coroutines.withContext

/**
 * The argument key is itself a string resource id, resolved with getString; the result is null
 * when there are no arguments or the key is absent.
 */
fun Fragment.getFragmentArgumentString(key_resid: Int): String? {
    val bundle = this.arguments
    return bundle?.getString(getString(key_resid))
}

/**
 * Example: keys a=1 and b=x give "bundle:[a = 1, b = x]", in keySet iteration order.
 */
fun Bundle.bundleToString(): String {
    val sb = StringBuilder("bundle:[")
    this.keySet().forEachIndexed { index, key->
        if (index != 0) sb.append(", ")
        sb.append(key +  " = " + this.get(key))
    }
    return sb.append("]").toString()
}

/**
 * True only when the URL contains both markers; such URLs are treated as having no avatar.
 */
private fun isAccountManagerAvatar(url: String?) =
    url?.contains( "AccountManager") == true &&
            url.contains("default-avatar")

fun Fragment.isTablet(): Boolean = resources.getBoolean(R.bool.isTablet)

fun ImageView.loadAvatar(url: String?) {
    // The tag holds the last requested URL, so a repeat call with the same URL, null included,
    // does nothing.
    if (this.tag == url) return
    this.tag = url

    if (url.isNullOrBlank() || isAccountManagerAvatar(url)) {
        this.setImageResource(R.drawable.ic_avatar)
        return
    }

    Picasso.get()
        .load(url)
        .placeholder(R.drawable.ic_avatar)
        .error(R.drawable.ic_avatar)
        .transform(CircleCropTransformation())
        .into(this)
}

suspend fun loadAvatarBitmap(url: String?): Bitmap? {
    if (url.isNullOrBlank() || isAccountManagerAvatar(url)) return null

    // Any exception from the blocking Picasso get, such as a network or decode failure, becomes
    // null.
    return try {
        withContext(AppDispatchers.io()) {
            Picasso.get()
                .load(url)
                .transform(CircleCropTransformation())
                .get()
        }
    } catch (e: Exception) {
        null
    }
}

suspend fun loadAvatarIcon(
    url: String?,
    context: Context,
): IconCompat {
    val loadedBitmap = url?.let { loadAvatarBitmap(it) }
    return loadedBitmap?.let { IconCompat.createWithBitmap(it) }
        ?: IconCompat.createWithResource(context, R.drawable.ic_avatar)
}

fun Context.showToastResource(resourceMessage: Int) {
    showToast(getString(resourceMessage))
}

fun Context.showToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

fun Context.showTopToastResource(resourceMessage: Int) {
    showTopToast(getString(resourceMessage))
}

fun Context.showTopToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).apply {
        val typedValue = TypedValue()
        // With actionBarSize resolved, the offset is that height plus space_8; otherwise it is
        // space_20 alone.
        val topOffset = if (theme.resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
            val actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
            actionBarHeight + resources.getDimensionPixelSize(R.dimen.space_8)
        } else {
            resources.getDimensionPixelSize(R.dimen.space_20)
        }
        setGravity(Gravity.TOP, 0, topOffset)
    }.show()
}
