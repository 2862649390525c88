/*
 * Field-less CustomToken subtype, so any two ASCII() values compare equal.
 */
package io.prophecy.abinitio.xfr.parse

case class ASCII() extends CustomToken
