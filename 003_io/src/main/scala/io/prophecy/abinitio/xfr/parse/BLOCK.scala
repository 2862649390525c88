/*
 * Defines a field-free CustomToken, so every BLOCK() instance equals every other.
 */
package io.prophecy.abinitio.xfr.parse

case class BLOCK()          extends CustomToken
