/*
 * Defines LINECONT, a CustomToken holding no value; equality and hashing are type-based.
 */
package io.prophecy.abinitio.xfr.parse

case class LINECONT() extends CustomToken
