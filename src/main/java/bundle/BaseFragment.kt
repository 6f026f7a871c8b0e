/*
 * Inflates the fragment's layout, optionally under a theme overlay, and once the view exists
 * installs the layout's toolbar as the activity's support action bar. The up arrow is shown only
 * away from the navigation graph's start destination. The graph's label becomes the title, which
 * is displayed only when showTitle is set. Dialog result callbacks are accepted and ignored, so
 * subclasses override only the ones they need.
 */
package bundle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.dialog.ResultListener
import app.email.domain.findNavControllerSafely
import com.necam.mobilemeetings.R
import android.view.ContextThemeWrapper

abstract class BaseFragment(
    @LayoutRes layoutRes: Int,
    @StyleRes private val themeOverlay: Int? = null,
    @IdRes private val toolbarId: Int? = R.id.toolbar,
    @DrawableRes private val navigationIcon: Int? = R.drawable.ic_toolbar_back,
    private val showTitle: Boolean = false,
) : Fragment(layoutRes), ResultListener {

    /**
     * Returns null before the view is created or when toolbarId is null, so the title setters then
     * do nothing.
     */
    private fun findToolbar(): Toolbar? =
        toolbarId?.let { view?.findViewById(it) }

    override fun onDialogCancel(id: String, data: Bundle) {
        // no default processing
    }

    override fun onDialogNegative(id: String, data: Bundle) {
        // no default processing
    }

    override fun onDialogNeutral(id: String, data: Bundle) {
        // no default processing
    }

    override fun onDialogPositive(id: String, data: Bundle) {
        // no default processing
    }

    fun setToolbarTitleRes(@StringRes titleId: Int) {
        findToolbar()?.apply {
            title = context.getText(titleId)
        }
    }

    fun setToolbarTitle(title: String) {
        findToolbar()?.title = title
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return if (themeOverlay != null) {
            // The overlay is layered on top of the inflater's existing context, and the cloned
            // inflater passes it to every view of the layout.
            val contextThemeWrapper = ContextThemeWrapper(inflater.context, themeOverlay)
            val themedInflater = inflater.cloneInContext(contextThemeWrapper)
            super.onCreateView(themedInflater, container, savedInstanceState)
        } else {
            super.onCreateView(inflater, container, savedInstanceState)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        findToolbar()?.also { toolbar ->
            (activity as? AppCompatActivity)?.also { appCompatActivity ->
                appCompatActivity.delegate.setSupportActionBar(toolbar)

                val navController =
                    findNavControllerSafely(
                    )
                val graph = navController?.graph
                val destination = navController?.currentDestination

                // With no NavController both sides are null and compare equal, so the fragment is
                // treated as a start destination and gets no up arrow.
                val isStartDestination = destination?.id == graph?.startDestination

                appCompatActivity.supportActionBar?.let { supportActionBar ->
                    supportActionBar.setTitle(
                        graph?.label
                    )
                    // The title is set from the graph label even when hidden, so showTitle only
                    // toggles whether it is displayed.
                    supportActionBar.setDisplayShowTitleEnabled(showTitle)
                    supportActionBar.setDisplayHomeAsUpEnabled(!isStartDestination)

                    if (!isStartDestination && navigationIcon != null) {
                        supportActionBar.setHomeAsUpIndicator(navigationIcon)
                    } else {
                        // Passing null falls back to the theme's default up indicator.
                        supportActionBar.setHomeAsUpIndicator(null)
                    }
                }
            }
        }
    }

}
