/*
 * Wraps a String as a CustomToken; equality and pattern matching go by the text.
 */
package io.prophecy.abinitio.xfr.parse

case class IDENTIFIER(str: String) extends CustomToken
