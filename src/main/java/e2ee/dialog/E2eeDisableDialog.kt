/*
 * Shows the host's encryption key and lets the host share or copy it or turn encryption off, all
 * through DisableEndToEndHostViewModel. Clicks call the view model, and its LiveData and one-shot
 * events drive the view. Turning encryption off ends with the dialog closing itself once
 * endToEndEnabled becomes false. The observers are tied to the view lifecycle, so they stop when
 * the view is destroyed.
 */
package e2ee.dialog

import extensions.ViewModelFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.viewModels
import bundle.BaseDialogFragment
import com.necam.mobilemeetings.R
import app.email.domain.copyToClipboard
import app.email.domain.shareText
import app.email.domain.showToast
import app.email.domain.showTopToastResource
import app.util.event.observeEvent
import net.evvotec.anymeeting.ui.common.widgets.views.ActionButton

/**
 * The host's end-to-end encryption info: shows the meeting key, shares or copies it, and turns the
 * encryption off. Closes itself once the meeting is no longer encrypted.
 */
class E2eeDisableDialog : BaseDialogFragment() {

    /**
     * Built by the shared ViewModelFactory and scoped to this dialog, so it lives as long as the
     * dialog fragment.
     */
    private val viewModel: DisableEndToEndHostViewModel by viewModels(
        factoryProducer = { ViewModelFactory }
    )

    override fun getLayoutId(): Int {
        return R.layout.dialog_e2ee_disable_host
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // dismissAllowingStateLoss lets the close work even after the fragment's state has been
        // saved.
        view.findViewById<ImageView>(R.id.btnClose).setOnClickListener { dismissAllowingStateLoss() }
        view.findViewById<ImageView>(R.id.keyInfoShare).setOnClickListener { viewModel.shareEndToEndKey() }
        view.findViewById<ImageView>(R.id.keyInfoCopy).setOnClickListener { viewModel.copyEndToEndKey() }
        view.findViewById<ActionButton>(R.id.btnDisable).setLabel(R.string.dialog_e2ee_info_disable)
        view.findViewById<ActionButton>(R.id.btnDisable).setOnClickListener { viewModel.disableEndToEnd() }

        viewModel.endToEndKey.observe(viewLifecycleOwner) { key ->
            view.findViewById<TextView>(R.id.keyText).text = key
        }
        // While the request runs the button shows progress and cannot be pressed again.
        viewModel.loadingState.observe(viewLifecycleOwner) { loading ->
            view.findViewById<ActionButton>(R.id.btnDisable).setLoading(loading)
            view.findViewById<ActionButton>(R.id.btnDisable).setActionEnabled(!loading)
        }
        viewModel.endToEndEnabled.observe(viewLifecycleOwner) { enabled ->
            if (!enabled) dismissAllowingStateLoss()
        }
        // Errors go to the view model's own handler rather than being shown here.
        viewModel.errorEvent.observeEvent(viewLifecycleOwner, viewModel::handleError)
        viewModel.toastEvent.observeEvent(viewLifecycleOwner) { message -> context?.showTopToastResource(message) }
        viewModel.shareEvent.observeEvent(viewLifecycleOwner) { key -> context?.shareText(text = key) }
        // Copies the key as both the clip's label and its text, then confirms with a toast.
        viewModel.copyEvent.observeEvent(viewLifecycleOwner) { key ->
            context?.copyToClipboard(key, key)
            context?.showToast(getString(R.string.profile_toast_copied))
        }
    }
}
