/*
 * For example, addHash(5, 2, 31) = (2 + 5) * 31 = 217; Int overflow wraps around.
 */
package app.meeting4

object HashUtils {
    /**
     * One step of the 31-multiplier hash scheme: adds the value, then multiplies.
     */
    fun addHash(value: Int, result: Int, multiplier: Int): Int = (result + value) * multiplier
}
