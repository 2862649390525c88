/*
 * Defines EQUAL, a CustomToken with an empty parameter list and no state.
 */
package io.prophecy.abinitio.xfr.parse

case class EQUAL() extends CustomToken
