/*
 * A CustomToken case class without fields, so all DOT() instances are interchangeable.
 */
package io.prophecy.abinitio.xfr.parse

case class DOT() extends CustomToken
