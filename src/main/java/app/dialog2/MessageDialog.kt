/*
 * Shows an alert dialog whose texts, buttons, optional check box and style all come from an
 * arguments bundle filled by newInstance. It reports the user's choice to the target fragment when
 * that fragment implements ResultListener. Button callbacks and dismissal each pass the dialog id
 * plus a result bundle built from the caller's data and the check box state. Instances must be
 * made through newInstance, since every part of the dialog is read back from those argument keys.
 */
package app.dialog2

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.CheckBox
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.dialog.DialogIdProvider
import app.dialog.ResultListener
import com.necam.mobilemeetings.R

class MessageDialog : DialogFragment(), DialogIdProvider {

    companion object {

        /**
         * Resolves texts at creation: an explicit string wins over its resource id, and with
         * neither the key holds null. Button ids given as null or 0 are stored as 0, which
         * onCreateDialog reads as no button, and a null style falls back to
         * R.style.AlertDialogCustom.
         */
        fun newInstance(
            context: Context,
            id: String = "",
            message: String? = null,
            @StringRes messageResId: Int? = null,
            title: String? = null,
            @StringRes titleResId: Int?,
            checkBoxText: String? = null,
            @StringRes positiveButtonResId: Int? = 0,
            @StringRes neutralButtonResId: Int? = 0,
            @StringRes negativeButtonResId: Int? = 0,
            @StyleRes styleResId: Int? = null,
            data: Bundle? = Bundle(),
        ): MessageDialog =
            MessageDialog().also { fragment ->
                fragment.arguments = Bundle().also { args ->
                    args.putString("ARG_DIALOG_ID", id)
                    args.putString(
                        "ARG_MESSAGE",
                        message ?: messageResId?.let { res -> context.getString(res) },
                    )
                    args.putString(
                        "ARG_TITLE",
                        title ?: titleResId?.let { res -> context.getString(res) },
                    )
                    args.putString("ARG_CHECK_BOX", checkBoxText)
                    args.putInt("ARG_POSITIVE_BUTTON", positiveButtonResId ?: 0)
                    args.putInt("ARG_NEUTRAL_BUTTON", neutralButtonResId ?: 0)
                    args.putInt("ARG_NEGATIVE_BUTTON", negativeButtonResId ?: 0)
                    args.putInt("ARG_DIALOG_STYLE", styleResId ?: R.style.AlertDialogCustom)
                    args.putBundle("ARG_DIALOG_DATA", data)
                }
            }

        @JvmStatic
        fun onPositiveClick(
            fragment: MessageDialog,
            dialogInterface: DialogInterface,
            which: Int,
        ) {
            fragment.getListener()?.also { listener ->
                listener.onDialogPositive(
                    fragment.arguments?.getString("ARG_DIALOG_ID") ?: "",
                    fragment.buildResultBundle(),
                )
            }
        }

        @JvmStatic
        fun onNeutralClick(
            fragment: MessageDialog,
            dialogInterface: DialogInterface,
            which: Int,
        ) {
            fragment.getListener()?.also { listener ->
                listener.onDialogNeutral(
                    fragment.arguments?.getString("ARG_DIALOG_ID") ?: "",
                    fragment.buildResultBundle(),
                )
            }
        }

        @JvmStatic
        fun onNegativeClick(
            fragment: MessageDialog,
            dialogInterface: DialogInterface,
            which: Int,
        ) {
            fragment.getListener()?.also { listener ->
                listener.onDialogNegative(
                    fragment.arguments?.getString("ARG_DIALOG_ID") ?: "",
                    fragment.buildResultBundle(),
                )
            }
        }
    }

    /**
     * Null when there is no target fragment or it does not implement ResultListener, and then
     * every callback is skipped.
     */
    private fun getListener() = targetFragment as? ResultListener

    /**
     * Starts from the caller's data bundle, or a new one if none was stored, and adds check_box,
     * which is true only when a check box was shown and is ticked.
     */
    private fun buildResultBundle() =
        (arguments?.getBundle("ARG_DIALOG_DATA") ?: Bundle()).also { args ->
            args.putBoolean("check_box", checkBox?.isChecked ?: false)
        }

    private var checkBox: CheckBox? = null

    /**
     * A non-null saved state means the system recreated the fragment, so the restored dialog is
     * closed at once instead of being shown again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            dismiss()
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?) =
        AlertDialog.Builder(
            requireActivity(),
            arguments?.getInt("ARG_DIALOG_STYLE") ?: 0,
        ).also { builder ->
            builder.setMessage(arguments?.getString("ARG_MESSAGE"))
            builder.setTitle(arguments?.getString("ARG_TITLE"))
            // A stored 0 means no button; the positive, neutral and negative buttons get listeners
            // built with 0, 1 and 2.
            arguments?.getInt("ARG_POSITIVE_BUTTON")?.also { res ->
                if (res != 0) {
                    builder.setPositiveButton(getString(res), DialogClickListener(this, 0))
                }
            }
            arguments?.getInt("ARG_NEUTRAL_BUTTON")?.also { res ->
                if (res != 0) {
                    builder.setNeutralButton(getString(res), DialogClickListener(this, 1))
                }
            }
            arguments?.getInt("ARG_NEGATIVE_BUTTON")?.also { res ->
                if (res != 0) {
                    builder.setNegativeButton(res, DialogClickListener(this, 2))
                }
            }
            // The check box layout is added only when check box text was given. It is inflated
            // with no parent because the dialog view does not exist yet, and checkBox stays null
            // otherwise.
            arguments?.getString("ARG_CHECK_BOX")?.also {
                LayoutInflater.from(context).inflate(R.layout.dialog_check_box, null, false).apply {
                    checkBox = findViewById<CheckBox?>(R.id.checkBox)?.also { rv ->
                        rv.text = arguments?.getString("ARG_CHECK_BOX")
                    }
                    builder.setView(this)
                }
            }
        }.create().also { dialog ->
            dialog.show()
        }

    /**
     * Runs on every dismissal, whatever closed the dialog, and reports onDialogCancel with the
     * same id and result bundle that the button callbacks use.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        getListener()?.also { listener ->
            listener.onDialogCancel(arguments?.getString("ARG_DIALOG_ID") ?: "", buildResultBundle())
        }
    }

    /**
     * Null when there are no arguments, whereas the callbacks fall back to an empty id.
     */
    override fun getDialogId() =
        arguments?.getString("ARG_DIALOG_ID")
}
