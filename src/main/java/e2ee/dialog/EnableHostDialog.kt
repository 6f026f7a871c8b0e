/*
 * Drives a dialog in which a host enables end-to-end encryption by entering a key, sharing its
 * state with the parent fragment through a view model. onViewCreated first adapts the layout to
 * orientation and device size. It then wires the buttons, the text field and keyboard actions to
 * the view model and observes its LiveData and events. The state observer steps the screen through
 * INFO, ENTER_KEY and SUCCESS. Between steps, heightAnimator collapses the old description while
 * it fades out, and ShowDescEnterKeyAction or ShowDescSuccessAction, passed as the fadeOut
 * listener, fades the next text in.
 */
package e2ee.dialog

import android.animation.ValueAnimator
import extensions.ViewModelFactory
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.viewModels
import bundle.BaseDialogFragment
import com.necam.mobilemeetings.R
import e2e.EndToEndEditorActionListener
import app.email.domain.attachShadowOnScroll
import app.email.domain.copyToClipboard
import app.email.domain.fadeIn
import app.email.domain.fadeOut
import app.email.domain.isTablet
import app.email.domain.setPaddingOptional
import app.email.domain.shareText
import app.email.domain.showToast
import app.email.domain.showTopToastResource
import app.util.display.isLandscape
import app.util.event.observeEvent
import net.evvotec.anymeeting.ui.common.widgets.views.ActionButton

class EnableHostDialog : BaseDialogFragment() {

    /**
     * The view model belongs to the parent fragment, so this dialog must be shown as a child
     * fragment; requireParentFragment throws otherwise.
     */
    private val viewModel: E2eeViewModel by viewModels(
        ownerProducer = { requireParentFragment() },
        factoryProducer = { ViewModelFactory }
    )
    /**
     * These placeholders are replaced in onViewCreated before any observer that reads them is
     * registered.
     */
    private var errorColor: Int = Color.RED
    private var grayColor: Int = Color.GRAY

    override fun getLayoutId(): Int {
        return R.layout.dialog_e2ee_enable_host_flow
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Resolved here because requireContext only succeeds once the fragment is attached.
        errorColor = requireContext().getColor(R.color.error)
        grayColor = requireContext().getColor(R.color.gray_5)

        val landscape = requireContext().isLandscape()
        val textGravity = getTextGravity()
        // The illustration is hidden only on a non-tablet in landscape; a tablet in landscape
        // still shows it.
        view.findViewById<View>(R.id.image).isVisible = !landscape || isTablet()
        view.findViewById<TextView>(R.id.title).gravity = textGravity
        view.findViewById<TextView>(R.id.descInfo1).gravity = textGravity
        view.findViewById<TextView>(R.id.descEnterKey).gravity = textGravity
        // The same non-tablet landscape case also adds space_24 padding to the title, passed as
        // the third argument with nulls for the others.
        if (landscape && !isTablet()) {
            view.findViewById<View>(R.id.title).setPaddingOptional(null, null, R.dimen.space_24)
        }

        view.findViewById<ImageView>(R.id.btnClose).setOnClickListener { dismissAllowingStateLoss() }
        // The label changes with each state, but the handler always reads the field text at click
        // time and forwards it to onKeyAction.
        view.findViewById<ActionButton>(R.id.btnNext).setOnClickListener {
            val enterKey = view.findViewById<EditText>(R.id.keyInputEditText).text.toString()
            viewModel.onKeyAction(enterKey)
        }

        view.findViewById<EditText>(R.id.keyInputEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Every keystroke clears the too-short error while the user types.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = viewModel.clearKeyError()
            override fun afterTextChanged(s: Editable?) {}
        })
        view.findViewById<EditText>(R.id.keyInputEditText)?.setOnEditorActionListener(EndToEndEditorActionListener(this))
        // Copy goes through the view model; the clipboard write itself happens in the copyKey
        // observer below.
        view.findViewById<ImageView>(R.id.keyInfoCopy).setOnClickListener {
            val key = view.findViewById<EditText>(R.id.keyInputEditText).text.toString()
            viewModel.onCopyKey(key)
        }
        val scrollView = view.findViewById<NestedScrollView>(R.id.scrollView)
        val dialogBottomContainer = view.findViewById<View>(R.id.keyInputArea)
        scrollView.attachShadowOnScroll(dialogBottomContainer)

        // Any value other than true, including null, shows the not-applied text.
        viewModel.keyApplied.observe(viewLifecycleOwner) { state ->
            view.findViewById<TextView>(R.id.descInfo1).text = when (state) {
                true -> getString(R.string.dialog_e2ee_info_key_is_applied)
                else -> getString(R.string.dialog_e2ee_info_key_is_not_applied)
            }
        }

        // The line under the key shows the hint in gray, or the too-short message in the error
        // colour once a short key was applied.
        viewModel.keyTooShort.observe(viewLifecycleOwner) { tooShort ->
            view.findViewById<TextView>(R.id.keyInputError).apply {
                // The hint is read from keyHint's current value, so a later keyHint change appears
                // only on the next keyTooShort emission.
                text = if (tooShort) getString(R.string.dialog_e2ee_info_key_hint_min_length) else viewModel.keyHint.value
                setTextColor(if (tooShort) errorColor else grayColor)
            }
        }

        viewModel.applyEnabled.observe(viewLifecycleOwner) { enabled ->
            view.findViewById<ActionButton>(R.id.btnNext).isEnabled = enabled
        }

        // Meeting errors are handed back to the view model's own handleError instead of being
        // shown here.
        viewModel.meetingErrors.observeEvent(viewLifecycleOwner, viewModel::handleError)

        viewModel.shareKey.observeEvent(viewLifecycleOwner) { key -> context?.shareText(text = key) }

        // The key is passed as both arguments of copyToClipboard, and a copied toast follows.
        viewModel.copyKey.observeEvent(viewLifecycleOwner) { key ->
            context?.copyToClipboard(key,key)
            context?.showToast(getString(R.string.profile_toast_copied))
        }

        // Dismisses only when the event carries true; false is ignored.
        viewModel.enableEvent.observeEvent(viewLifecycleOwner) {
            if (it) dismiss()
        }

        // The branches set overlapping views, so each one must set every view it depends on, or
        // values left by the previous state stay on screen.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                E2eeState.INFO -> {
                    view.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_end_to_end_icon_rounded_big)
                    view.findViewById<EditText>(R.id.keyInputEditText).isEnabled = true
                    view.findViewById<ActionButton>(R.id.btnNext).setLabel(R.string.dialog_e2ee_info_enable)

                    view.findViewById<TextView>(R.id.title).setText(R.string.dialog_e2ee_info_title)
                    view.findViewById<View>(R.id.descInfoLayout).isVisible = true
                    // INVISIBLE keeps these texts' space in the layout, unlike GONE, so a later
                    // fade-in does not resize the layout.
                    view.findViewById<TextView>(R.id.descEnterKey).visibility = View.INVISIBLE
                    view.findViewById<TextView>(R.id.descSuccess).visibility = View.INVISIBLE
                    view.findViewById<View>(R.id.descInfo1).isVisible = true
                    // INFO forces start alignment here, overriding the orientation-based
                    // gravity set earlier in onViewCreated.
                    view.findViewById<TextView>(R.id.descInfo1).gravity = Gravity.START
                    view.findViewById<View>(R.id.descInfoLayout).isVisible = true
                    view.findViewById<View>(R.id.keyInputError).isVisible = false
                    view.findViewById<View>(R.id.keyInfoCopy).isVisible = false
                    // The key field stays hidden in INFO; only ENTER_KEY and SUCCESS show it.
                    view.findViewById<View>(R.id.keyInputEditText).isVisible = false
                    view.findViewById<View>(R.id.keyInputEditText).isVisible = false
                }
                E2eeState.ENTER_KEY -> {
                    view.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_end_to_end_icon_rounded_big)
                    view.findViewById<EditText>(R.id.keyInputEditText).isEnabled = true
                    view.findViewById<ActionButton>(R.id.btnNext).setLabel(R.string.label_apply)
                    view.findViewById<TextView>(R.id.title).setText(R.string.dialog_e2ee_info_title)
                    // Gravity is recomputed from the current orientation each time this state
                    // arrives.
                    view.findViewById<TextView>(R.id.descEnterKey).gravity = getTextGravity()
                    view.findViewById<View>(R.id.keyInputError).isVisible = true
                    view.findViewById<View>(R.id.keyInfoCopy).isVisible = false
                    view.findViewById<View>(R.id.keyInputEditText).isVisible = true
                    view.findViewById<View>(R.id.keyInputEditText).fadeIn()
                    // descInfoLayout shrinks to height 0 while descInfo1 fades out;
                    // ShowDescEnterKeyAction then makes descEnterKey visible and fades it in over
                    // 200 ms.
                    view.findViewById<View>(R.id.descInfoLayout).heightAnimator()
                    view.findViewById<View>(R.id.descInfo1)
                        .fadeOut(listener = ShowDescEnterKeyAction(this))
                }
                E2eeState.SUCCESS -> {
                    // SUCCESS keeps the typed key visible but read-only, and the button becomes
                    // Share; its click still calls onKeyAction, while only the shareKey observer
                    // opens the share sheet.
                    view.findViewById<EditText>(R.id.keyInputEditText).isEnabled = false
                    view.findViewById<ActionButton>(R.id.btnNext).setLabel(R.string.label_share)
                    view.findViewById<View>(R.id.descInfoLayout).isVisible = false
                    view.findViewById<TextView>(R.id.title).setText(R.string.dialog_e2ee_enter_key_success_title)
                    view.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_end_to_end_success_rounded_big)
                    view.findViewById<TextView>(R.id.descSuccess).gravity = getTextGravity()
                    view.findViewById<View>(R.id.keyInputError).isVisible = false
                    view.findViewById<View>(R.id.keyInfoCopy).isVisible = true
                    view.findViewById<View>(R.id.keyInputEditText).isVisible = true
                    // The same collapse-then-reveal sequence as ENTER_KEY, here swapping the
                    // enter-key text for the success text.
                    view.findViewById<View>(R.id.descEnterKey).heightAnimator()
                    view.findViewById<View>(R.id.descEnterKey)
                        .fadeOut(listener = ShowDescSuccessAction(this))
                }
            }
        }

        // Top toasts receive a string resource id delivered by messageResId.
        viewModel.messageResId.observeEvent(viewLifecycleOwner) { message -> context?.showTopToastResource(message) }
    }

    // Animates the view's height from its measured height to the target height.
    private fun View.heightAnimator(targetHeight: Int = 0, endAction: (() -> Unit)? = null) {
        // The animation starts from measuredHeight, so the view should already be measured; an
        // unmeasured view animates from 0 to 0.
        val animator = ValueAnimator.ofInt(measuredHeight, targetHeight)
        animator.addUpdateListener { animation ->
            val height = animation.animatedValue as Int
            // Writing layoutParams.height pins the size, so the view keeps the final value after
            // the animation; for example, measured 120 and target 0 leaves it at 0 px.
            layoutParams.height = height
            requestLayout()
            // endAction runs when the animated value equals targetHeight; the callers in this file
            // pass none.
            if (height == targetHeight) endAction?.invoke()
        }
        // At 300 ms with an accelerating interpolator, the collapse starts slowly and speeds up
        // toward the end.
        animator.duration = 300L
        animator.interpolator = AccelerateInterpolator()
        animator.start()
    }

    /**
     * Consumes only IME_ACTION_GO, sending the typed key and returning true; other actions return
     * false so that default editor handling applies. The view and event arguments are ignored.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return if (actionId == EditorInfo.IME_ACTION_GO) {
            viewModel.onKeyAction(requireView().findViewById<EditText>(R.id.keyInputEditText).text.toString())
            true
        } else {
            false
        }
    }

    private fun getTextGravity(): Int {
        // A non-tablet in landscape gets START, and every other case is centered; for example, a
        // tablet in landscape gets CENTER_HORIZONTAL.
        return if (requireContext().isLandscape() && !isTablet()) Gravity.START else Gravity.CENTER_HORIZONTAL
    }

    companion object {
        const val INITIAL_STATE = 0
    }
}
