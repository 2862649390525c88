/*
 * Declares an empty CustomToken case class whose FLOAT() instances are all equal.
 */
package io.prophecy.abinitio.xfr.parse

case class FLOAT() extends CustomToken
