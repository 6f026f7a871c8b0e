package resources

/**
 * The app's strings for code that holds no Context.
 */
interface ResourcesProvider {
    fun getString(resId: Int, vararg formatArgs: Any?): String

    /**
     * The text without its styling.
     */
    fun getPlainString(resId: Int): String

    fun getStringArray(resId: Int): Array<String>
}
