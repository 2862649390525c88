/*
 * Empty CustomToken case class; every UTF8() instance shares one hashCode.
 */
package io.prophecy.abinitio.xfr.parse

case class UTF8() extends CustomToken
