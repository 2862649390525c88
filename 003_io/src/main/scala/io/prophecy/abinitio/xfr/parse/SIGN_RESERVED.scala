/*
 * Declares SIGN_RESERVED, a field-free CustomToken case class; instances are interchangeable.
 */
package io.prophecy.abinitio.xfr.parse

case class SIGN_RESERVED() extends CustomToken
