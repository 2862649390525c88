/*
 * Defines SWITCH as a field-less CustomToken, so pattern matches on SWITCH() succeed for any
 * instance.
 */
package io.prophecy.abinitio.xfr.parse

case class SWITCH() extends CustomToken
