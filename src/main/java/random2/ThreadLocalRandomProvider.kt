/*
 * Serves BaseRandom through ThreadLocalRandom.current(), looked up on each call; nextInt includes
 * from and excludes until.
 */
package random2

import random.BaseRandom
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * BaseRandom backed by the current thread's ThreadLocalRandom.
 */
class ThreadLocalRandomProvider : BaseRandom() {
    override fun nextInt(from: Int, until: Int): Int = ThreadLocalRandom.current().nextInt(from, until)

    override fun getRandom(): Random = ThreadLocalRandom.current()
}
