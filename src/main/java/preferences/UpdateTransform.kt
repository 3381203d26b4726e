package preferences

/**
 * Runs [transform] on the current value, or on [initial] while the store holds none.
 */
class UpdateTransform(
    private val transform: suspend (Any?) -> Any?,
    private val initial: Any?,
) : suspend (Any?) -> Any? {
    /**
     * If initial is also null, transform receives null.
     */
    override suspend fun invoke(current: Any?): Any? = transform(current ?: initial)
}
