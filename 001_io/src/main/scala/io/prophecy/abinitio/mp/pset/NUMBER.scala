/*
 * Declares a PsetToken that carries a 64-bit Long value, compared by value.
 */
package io.prophecy.abinitio.mp.pset

case class NUMBER(value: Long) extends PsetToken
