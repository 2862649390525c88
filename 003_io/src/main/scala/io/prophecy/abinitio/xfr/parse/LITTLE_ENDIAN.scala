/*
 * Empty CustomToken case class; match it with the pattern LITTLE_ENDIAN().
 */
package io.prophecy.abinitio.xfr.parse

case class LITTLE_ENDIAN() extends CustomToken
