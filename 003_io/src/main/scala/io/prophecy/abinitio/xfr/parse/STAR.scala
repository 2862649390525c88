/*
 * Defines STAR, a field-less CustomToken; pattern matches need no extracted values.
 */
package io.prophecy.abinitio.xfr.parse

case class STAR() extends CustomToken
