/*
 * Defines EBCDIC as a field-less CustomToken; any two instances are equal.
 */
package io.prophecy.abinitio.xfr.parse

case class EBCDIC() extends CustomToken
