/*
 * Carries one string as a CustomToken; a BIN_OP1 with the same string is never equal to it.
 */
package io.prophecy.abinitio.xfr.parse

case class BIN_OP2(str: String) extends CustomToken
