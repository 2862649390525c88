/*
 * Defines DECIMAL as a CustomToken case class with no fields; any two DECIMAL() values compare
 * equal and hash alike.
 */
package io.prophecy.abinitio.xfr.parse

case class DECIMAL() extends CustomToken
