/*
 * Empty CustomToken case class; match it with the pattern BIGENDIAN().
 */
package io.prophecy.abinitio.xfr.parse

case class BIGENDIAN() extends CustomToken
