/*
 * Ends the whole process with status 0 once an observed value is true.
 */
package ui.main

import androidx.lifecycle.Observer
import kotlin.system.exitProcess

object ExitOnTrueObserver : Observer<Any> {
    override fun onChanged(o: Any?) {
        if (o as Boolean) {
            exitProcess(0)
        }
    }
}
