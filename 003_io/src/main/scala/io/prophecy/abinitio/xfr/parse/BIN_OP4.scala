/*
 * Defines a CustomToken case class holding one string; equality, hashing and pattern matching all
 * compare that string.
 */
package io.prophecy.abinitio.xfr.parse

case class BIN_OP4(str: String) extends CustomToken
