/*
 * Routes a click on an EnableHostDialog button by action code: 0 reports a positive result to the
 * target fragment and dismisses, 1 submits, and any other code moves to the next step.
 */
package e2ee.dialog

import android.os.Bundle
import android.view.View
import app.dialog.ResultListener

class DialogClickListener(
    private val fragment: EnableHostDialog,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                (fragment.targetFragment as? ResultListener)?.onDialogPositive(
                        "dialog_enable_e2ee",
                        Bundle()
                )
                // Runs whether or not a result was delivered.
                fragment.dismiss()
            }
            1 -> {
                fragment.onSubmitClick(v)
            }
            else -> {
                fragment.onNextClick(v)
            }
        }
    }
}
