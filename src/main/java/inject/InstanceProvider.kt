/*
 * Supplies an instance on request, and the result may be null.
 */
package inject

interface InstanceProvider {
    fun get(): Any?
}
