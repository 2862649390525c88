/*
 * A CustomToken with no fields, so LONG() values are interchangeable under equality.
 */
package io.prophecy.abinitio.xfr.parse

case class LONG() extends CustomToken
