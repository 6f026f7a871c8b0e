package sorting

/**
 * A single unchecked singleton serves every T.
 */
fun <T : Comparable<T>> naturalOrder(): Comparator<T> = NaturalOrderComparator as Comparator<T>

fun <T> compareBy(vararg selectors: (T) -> Comparable<*>?): Comparator<T> {
    // At least one selector is required.
    require(selectors.isNotEmpty())
    return CompareByComparator(selectors)
}

// Compares two nullable values; null is ordered before any non-null value.
fun <T : Comparable<*>> compareNullable(a: T?, b: T?): Int {
    return when {
        // Identical references, including two nulls, are equal without calling compareTo.
        a === b -> 0
        a == null -> -1
        b == null -> 1
        else -> @Suppress("UNCHECKED_CAST") (a as Comparable<Any>).compareTo(b)
    }
}
