/*
 * Wraps one string as a CustomToken, compared by value through case-class equality.
 */
package io.prophecy.abinitio.xfr.parse

case class BIN_OP1(str: String) extends CustomToken
