/*
 * QUESTION is a stateless CustomToken; any two QUESTION() values are equal.
 */
package io.prophecy.abinitio.xfr.parse

case class QUESTION()       extends CustomToken
