/*
 * Declares a parameterless case class CBRACK extending CustomToken, so all instances compare
 * equal.
 */
package io.prophecy.abinitio.xfr.parse

case class CBRACK() extends CustomToken
