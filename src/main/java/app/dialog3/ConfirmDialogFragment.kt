/*
 * Builds an AlertDialog from values that newInstance stores in the arguments Bundle, and reports
 * button presses and dismissal to the target fragment when that fragment implements
 * DialogCallbacks. Each callback gets the dialog id and a result bundle: the caller's dialogData
 * with a check_box boolean added. The check box view exists only when check box text was given.
 * When the fragment is recreated with saved state, onCreate dismisses it instead of showing it
 * again.
 */
package app.dialog3

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.CheckBox

import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.necam.mobilemeetings.R

class ConfirmDialogFragment : DialogFragment() {

    companion object {
        /**
         * Resource ids are resolved with the given context; an explicit message or title wins over
         * its resource id. A button id of 0 or null leaves that button out.
         */
        fun newInstance(
            context: Context,
            id: String,
            message: String? = null,
            @StringRes messageResId: Int? = null,
            title: String? = null,
            @StringRes titleResId: Int? = null,
            checkBoxText: String? = null,
            @StringRes positiveBtnId: Int? = 0,
            @StringRes neutralBtnId: Int? = 0,
            @StringRes negativeBtnId: Int? = 0,
            dialogData: Bundle? = Bundle(),
            @StyleRes style: Int? = null,
        ): ConfirmDialogFragment =
            ConfirmDialogFragment().also { fragment ->
                fragment.arguments = Bundle().apply {
                    putString("ARG_DIALOG_ID", id)
                    putString("ARG_MESSAGE", message ?: messageResId?.let { context.getString(it) })
                    putString("ARG_TITLE", title ?: titleResId?.let { context.getString(it) })
                    putString("ARG_CHECK_BOX", checkBoxText)
                    putInt("ARG_POSITIVE_BUTTON", positiveBtnId ?: 0)
                    putInt("ARG_NEUTRAL_BUTTON", neutralBtnId ?: 0)
                    putInt("ARG_NEGATIVE_BUTTON", negativeBtnId ?: 0)
                    putInt("ARG_DIALOG_STYLE", style ?: R.style.AlertDialogCustom)
                    // buildResultBundle reads this bundle back and adds check_box to it. A null
                    // dialogData means each result starts from a new empty Bundle.
                    putBundle("ARG_DIALOG_DATA", dialogData)
                }
            }

        /**
         * Returns null when no target fragment is set or when the target does not implement
         * DialogCallbacks, so the callbacks below are skipped without error.
         */
        private fun getTargetListener(ref: ConfirmDialogFragment): DialogCallbacks? {
            return ref.targetFragment as? DialogCallbacks
        }

        private fun getResultBundle(ref: ConfirmDialogFragment): Bundle {
            return ref.buildResultBundle()
        }
    }

    /**
     * Set only when check box text was supplied. While it is null, results report check_box as
     * false.
     */
    private var checkBox: CheckBox? = null

    /**
     * Starts from the stored dialogData, or an empty Bundle when there is none, and adds
     * check_box. For example, a ticked box gives check_box=true next to the caller's own keys.
     */
    private fun buildResultBundle(): Bundle {
        val bundle = arguments?.getBundle("ARG_DIALOG_DATA") ?: Bundle()
        bundle.putBoolean("check_box", checkBox?.isChecked ?: false)
        return bundle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null saved state means the fragment is being recreated, so the dialog is closed
        // rather than rebuilt.
        if (savedInstanceState != null) {
            dismiss()
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without an arguments bundle the theme is 0, which makes the builder use its default
        // theme.
        val builder = AlertDialog.Builder(requireActivity(), arguments?.getInt("ARG_DIALOG_STYLE") ?: 0)
        builder.setMessage(arguments?.getString("ARG_MESSAGE"))
        builder.setTitle(arguments?.getString("ARG_TITLE"))
        val positive = arguments?.getInt("ARG_POSITIVE_BUTTON") ?: 0
        // Each button is added only for a non-zero resource id. Pressing it sends the dialog id,
        // or an empty string if there is none, and the result bundle to the target.
        if (positive != 0) {
            builder.setPositiveButton(getString(positive)) { dialog, id ->
                getTargetListener(this)?.onDialogAction(arguments?.getString("ARG_DIALOG_ID") ?: "", getResultBundle(this))
            }
        }
        val neutral = arguments?.getInt("ARG_NEUTRAL_BUTTON") ?: 0
        if (neutral != 0) {
            builder.setNeutralButton(getString(neutral)) { dialog, id ->
                getTargetListener(this)?.onDialogNeutral(arguments?.getString("ARG_DIALOG_ID") ?: "", getResultBundle(this))
            }
        }
        val negative = arguments?.getInt("ARG_NEGATIVE_BUTTON") ?: 0
        if (negative != 0) {
            // The resource id is passed directly and the builder resolves it, which gives the same
            // label as getString does for the other buttons.
            builder.setNegativeButton(negative) { dialog, id ->
                getTargetListener(this)?.onDialogNegative(arguments?.getString("ARG_DIALOG_ID") ?: "", getResultBundle(this))
            }
        }
        val checkBoxText = arguments?.getString("ARG_CHECK_BOX")
        // The custom check box view is set only when text was given. Otherwise checkBox stays
        // null.
        if (checkBoxText != null) {
            val content = LayoutInflater.from(context).inflate(R.layout.dialog_check_box, null, false)
            checkBox = content.findViewById(R.id.checkBox)
            checkBox?.text = arguments?.getString("ARG_CHECK_BOX")
            builder.setView(content)
        }
        val dialog = builder.create()
        dialog.show()
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Pressing a button also closes the dialog, so the target receives its button callback
        // first and then this dismissal callback.
        getTargetListener(this)?.onDialogDismissed(arguments?.getString("ARG_DIALOG_ID") ?: "", buildResultBundle())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
