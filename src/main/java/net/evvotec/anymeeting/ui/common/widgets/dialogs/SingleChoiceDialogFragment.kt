package net.evvotec.anymeeting.ui.common.widgets.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.dialog2.ActionClickListener
import com.necam.mobilemeetings.R
import java.io.Serializable

/**
 * Picks one item of a list; the chosen item goes to the listener under the dialog's tag, and the
 * dialog closes.
 */
class SingleChoiceDialogFragment : DialogFragment() {

    /** An entry of the list: its position in the caller's list and its label. */
    data class Item(val index: Int, val text: String) : Serializable

    interface OnItemSelectedListener {
        fun onItemSelected(tag: String?, item: Item?)
    }

    /** Not kept across recreation: a recreated dialog closes itself. */
    private var listener: OnItemSelectedListener? = null

    companion object {
        fun newInstance(
            @StringRes title: Int,
            @StringRes subtitle: Int?,
            items: List<Item>,
            selectedItem: Int,
            tag: String?,
            listener: OnItemSelectedListener?,
        ): SingleChoiceDialogFragment =
            SingleChoiceDialogFragment().also { fragment ->
                fragment.listener = listener
                fragment.arguments = Bundle().apply {
                    putInt("ARG_TITLE", title)
                    putInt("ARG_SUBTITLE", subtitle ?: 0)
                    putSerializable("ARG_ITEMS", ArrayList(items))
                    putInt("ARG_SELECTED_ITEM", selectedItem)
                    putString("ARG_TAG", tag)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            dismiss()
        }
    }

    private fun onItemClicked(item: Item) {
        listener?.onItemSelected(arguments?.getString("ARG_TAG"), item)
        dismissAllowingStateLoss()
    }

    @Suppress("UNCHECKED_CAST")
    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val content = LayoutInflater.from(context).inflate(R.layout.dialog_single_choice, null, false)
        val subtitle = arguments?.getInt("ARG_SUBTITLE") ?: 0
        content.findViewById<TextView>(R.id.subtitle).apply {
            visibility = if (subtitle != 0) View.VISIBLE else View.GONE
            if (subtitle != 0) setText(subtitle)
        }
        val selected = arguments?.getInt("ARG_SELECTED_ITEM") ?: -1
        val group = content.findViewById<RadioGroup>(R.id.choiceGroup)
        (arguments?.getSerializable("ARG_ITEMS") as? List<Item>).orEmpty().forEach { item ->
            group.addView(RadioButton(group.context).apply {
                id = View.generateViewId()
                text = item.text
                isChecked = item.index == selected
                setOnClickListener(ActionClickListener(::onItemClicked, item))
            })
        }
        return AlertDialog.Builder(requireActivity(), R.style.AlertDialogCustom)
            .setTitle(arguments?.getInt("ARG_TITLE") ?: 0)
            .setView(content)
            .create()
    }
}
