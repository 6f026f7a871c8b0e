/*
 * Shows a non-cancelable alert holding a progress layout and the text passed to newInstance. When
 * the fragment is recreated from saved state, it dismisses itself in onCreate, so a restored
 * instance does not stay on screen.
 */
package app.dialog2

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.necam.mobilemeetings.R

class ProgressDialogFragment : DialogFragment() {

    companion object {
        fun newInstance(text: String): ProgressDialogFragment {
            return ProgressDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("ARG_TEXT", text)
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity()).apply {
            val view = LayoutInflater.from(this@ProgressDialogFragment.context).inflate(R.layout.dialog_progress, null, false)
            view.findViewById<TextView>(R.id.progressText).text = arguments?.getString("ARG_TEXT") ?: ""
            setView(view)
        }.create().apply {
            // DialogFragment also shows its dialog in onStart; this call shows it earlier, during
            // creation.
            show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside taps cannot close it.
        isCancelable = false
        if (savedInstanceState != null) {
            dismiss()
        }
    }
}
