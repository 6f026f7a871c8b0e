package sorting

/**
 * A comparator that imposes the *reverse natural ordering* on comparable objects.
 */
internal object ReverseOrderComparator : Comparator<Comparable<Any>> {

    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
        // Swapping the arguments inverts the natural order.
        return b.compareTo(a)
    }

    /**
     * Reversing twice returns this same object.
     */
    override fun reversed(): Comparator<Comparable<Any>> =
        NaturalOrderComparator
}
