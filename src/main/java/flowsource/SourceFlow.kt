/*
 * Gives the data flow type a second name in this package.
 */
package flowsource

typealias SourceFlow = flow.DataFlow
