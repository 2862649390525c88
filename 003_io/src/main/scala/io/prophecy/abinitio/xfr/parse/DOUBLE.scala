/*
 * A CustomToken case class with no fields, so all DOUBLE() values are equal.
 */
package io.prophecy.abinitio.xfr.parse

case class DOUBLE() extends CustomToken
