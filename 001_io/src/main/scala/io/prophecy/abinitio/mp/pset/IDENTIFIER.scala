/*
 * Defines IDENTIFIER, a PsetToken holding one string compared by value.
 */
package io.prophecy.abinitio.mp.pset

case class IDENTIFIER(str: String) extends PsetToken
