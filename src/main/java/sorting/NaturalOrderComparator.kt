package sorting

/**
 * A comparator that imposes the *natural ordering* on comparable objects.
 */
internal object NaturalOrderComparator : Comparator<Comparable<Any>> {

    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
        return a.compareTo(b)
    }

    /**
     * Reversing twice returns this same object.
     */
    override fun reversed(): Comparator<Comparable<Any>> =
        ReverseOrderComparator
}
