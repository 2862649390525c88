/*
 * A field-less CustomToken; any two FALSE() instances compare equal and match alike.
 */
package io.prophecy.abinitio.xfr.parse

case class FALSE() extends CustomToken
