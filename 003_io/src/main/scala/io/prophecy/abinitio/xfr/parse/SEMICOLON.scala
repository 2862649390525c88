/*
 * Defines SEMICOLON, an empty CustomToken case class distinguished only by type.
 */
package io.prophecy.abinitio.xfr.parse

case class SEMICOLON() extends CustomToken
