/*
 * A parameterless CustomToken; every OBRACE() instance equals every other one.
 */
package io.prophecy.abinitio.xfr.parse

case class OBRACE() extends CustomToken
