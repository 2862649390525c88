/*
 * A fieldless CustomToken case class; any NULL() value matches the pattern NULL().
 */
package io.prophecy.abinitio.xfr.parse

case class NULL() extends CustomToken
