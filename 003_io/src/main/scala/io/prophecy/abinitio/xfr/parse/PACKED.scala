/*
 * Defines PACKED as a stateless CustomToken case class with no fields.
 */
package io.prophecy.abinitio.xfr.parse

case class PACKED() extends CustomToken
