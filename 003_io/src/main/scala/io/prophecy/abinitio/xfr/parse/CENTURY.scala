/*
 * Declares CENTURY as a field-free CustomToken case class; any two instances are equal.
 */
package io.prophecy.abinitio.xfr.parse

case class CENTURY() extends CustomToken
