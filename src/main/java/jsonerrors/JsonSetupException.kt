/*
 * An unchecked exception that carries only a message, for JSON setup failures.
 */
package jsonerrors

class JsonSetupException(message: String) : RuntimeException(message)
