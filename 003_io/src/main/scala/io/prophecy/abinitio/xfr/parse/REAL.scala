/*
 * A field-less CustomToken case class; every REAL() equals any other REAL().
 */
package io.prophecy.abinitio.xfr.parse

case class REAL() extends CustomToken
