/*
 * CustomToken subtype with no fields, so any two VECTOR() values are equal.
 */
package io.prophecy.abinitio.xfr.parse

case class VECTOR() extends CustomToken
