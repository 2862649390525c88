/*
 * Carries one string as a CustomToken, distinct by type from BIN_OP1 and BIN_OP2.
 */
package io.prophecy.abinitio.xfr.parse

case class BIN_OP3(str: String) extends CustomToken
