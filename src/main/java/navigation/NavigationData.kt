/*
 * Pairs an integer navigation id with an optional Bundle; data-class equality compares that Bundle
 * by identity.
 */
package navigation

import android.os.Bundle

data class NavigationData(
        val id: Int,
        val data: Bundle?
)
