/*
 * A field-less CustomToken, so every VOID() instance equals every other one.
 */
package io.prophecy.abinitio.xfr.parse

case class VOID() extends CustomToken
