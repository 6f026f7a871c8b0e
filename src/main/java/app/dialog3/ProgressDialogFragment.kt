/*
 * Shows a dialog that cannot be cancelled, using a custom progress layout whose text comes from
 * the ARG_TEXT argument and is empty when that argument is absent. When the fragment is recreated
 * with saved state, it dismisses itself instead of appearing again.
 */
package app.dialog3

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.necam.mobilemeetings.R

class ProgressDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The back key and taps outside the dialog cannot close it, so the code that shows it must
        // dismiss it.
        isCancelable = false
        if (savedInstanceState != null) {
            dismiss()
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val content = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null, false)
        val progressText = content.findViewById<TextView>(R.id.progressText)
        progressText.text = arguments?.getString("ARG_TEXT") ?: ""
        builder.setView(content)
        val dialog =  builder.create()
        dialog.show()
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
