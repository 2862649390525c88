/*
 * Defines IEEE as an empty CustomToken case class, distinguishable from other tokens only by its
 * type.
 */
package io.prophecy.abinitio.xfr.parse

case class IEEE() extends CustomToken
