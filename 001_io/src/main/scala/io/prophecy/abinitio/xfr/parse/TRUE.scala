/*
 * Declares TRUE, an empty CustomToken case class that carries no data beyond its type.
 */
package io.prophecy.abinitio.xfr.parse

case class TRUE() extends CustomToken
