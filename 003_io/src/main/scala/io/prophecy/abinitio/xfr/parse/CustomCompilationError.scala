/*
 * Common error type that the compiler returns on the failure side of its result.
 */
package io.prophecy.abinitio.xfr.parse

trait CustomCompilationError {}
