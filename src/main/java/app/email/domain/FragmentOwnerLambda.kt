/*
 * By kind, returns the host activity's ViewModelStore (0), its default factory (1), or the
 * fragment itself; kinds 0 and 1 need an attached fragment.
 */
package app.email.domain

import androidx.fragment.app.Fragment

class FragmentOwnerLambda(
    private val fragment: Fragment,
    private val kind: Int,
) : () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            0 -> fragment.requireActivity().viewModelStore
            1 -> fragment.requireActivity().defaultViewModelProviderFactory
            else -> fragment
        }
    }
}
