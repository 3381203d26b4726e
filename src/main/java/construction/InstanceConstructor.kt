/*
 * Produces an object on request, and the result is never null.
 */
package construction

interface InstanceConstructor {
    fun construct(): Any
}
