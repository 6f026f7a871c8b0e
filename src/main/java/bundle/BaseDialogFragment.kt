/*
 * Inflates the subclass's layout as the dialog's view with attachToRoot false, so the fragment
 * manager adds it to the container; subclasses wire up their views in onViewCreated.
 */
package bundle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment

/**
 * A [DialogFragment] whose content is the layout the subclass names in [getLayoutId].
 */
abstract class BaseDialogFragment : DialogFragment() {

    @LayoutRes
    abstract fun getLayoutId(): Int

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(getLayoutId(), container, false)
}
