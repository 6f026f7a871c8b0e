/*
 * Resolves view-model plumbing from an owner chosen by kind. Kind 0 returns the activity's default
 * factory and kind 1 its ViewModelStore. Any other kind calls the stored producer and returns the
 * store of the owner it yields.
 */
package app.email.domain

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreLambda(
    private val kind: Int,
    private val owner: Any,
) : () -> Any {
    constructor(activity: ComponentActivity, kind: Int) : this(kind, activity)

    /**
     * This constructor fixes kind 2, so the owner field holds the producer lambda itself.
     */
    constructor(ownerProducer: () -> ViewModelStoreOwner) : this(kind = 2, owner = ownerProducer)

    override fun invoke(): Any {
        return if (kind == 0) {
            (owner as ComponentActivity).defaultViewModelProviderFactory
        } else {
            resolveViewModelStore()
        }
    }

    private fun resolveViewModelStore(): ViewModelStore {
        return if (kind == 1) {
            (owner as ComponentActivity).viewModelStore
        } else {
            @Suppress("UNCHECKED_CAST")
            val ownerProducer = owner as () -> ViewModelStoreOwner
            // The producer is invoked on every call, so each call reads the store of the owner it
            // currently yields.
            ownerProducer().viewModelStore
        }
    }
}
