/*
 * Sealed base whose timed `b` call forwards every argument unchanged to x_2.a_2.a.
 */
package dispatch

import k5.a0_2
import k5.n0_2
import k5.x_2
import t4.f_2

sealed class HandlerDispatcher : n0_2(), x_2 {

    override fun b(timeMillis: Long, block: Runnable, context: f_2): a0_2 {
        return x_2.a_2.a(timeMillis, block, context)
    }

}
