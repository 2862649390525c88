/*
 * A fieldless CustomToken case class, so any two CBRACE() values compare equal.
 */
package io.prophecy.abinitio.xfr.parse

case class CBRACE() extends CustomToken
