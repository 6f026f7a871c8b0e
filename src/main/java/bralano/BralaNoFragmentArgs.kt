/*
 * Turns a navigation Bundle into chat screen arguments that hold one flag, openKeyboard.
 */
package bralano

import android.os.Bundle
import androidx.navigation.NavArgs

data class BralaNoFragmentArgs(
    val openKeyboard: Boolean = false
) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) : BralaNoFragmentArgs {
            bundle.classLoader = BralaNoFragmentArgs::class.java.classLoader
            // A missing key gives false, the same as the constructor default.
            return BralaNoFragmentArgs(
                openKeyboard = if (bundle.containsKey("openKeyboard")) bundle.getBoolean("openKeyboard") else false
            )
        }
    }
}
