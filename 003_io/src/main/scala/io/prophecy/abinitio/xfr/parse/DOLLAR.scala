/*
 * Defines DOLLAR, a CustomToken case class without fields, matched by type alone.
 */
package io.prophecy.abinitio.xfr.parse

case class DOLLAR() extends CustomToken
