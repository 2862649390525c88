/*
 * A parameterless CustomToken case class whose instances are all equal to each other.
 */
package io.prophecy.abinitio.xfr.parse

case class FOR() extends CustomToken
