/*
 * Defines CPAREN, an empty CustomToken case class matched by its type alone.
 */
package io.prophecy.abinitio.xfr.parse

case class CPAREN() extends CustomToken
