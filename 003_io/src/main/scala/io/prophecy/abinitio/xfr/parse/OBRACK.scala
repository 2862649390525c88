/*
 * Defines OBRACK as a parameterless CustomToken case class with structural equality.
 */
package io.prophecy.abinitio.xfr.parse

case class OBRACK() extends CustomToken
