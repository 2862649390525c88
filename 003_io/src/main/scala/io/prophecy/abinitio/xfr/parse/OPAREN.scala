/*
 * Declares OPAREN, a CustomToken case class; OPAREN() == OPAREN() is always true.
 */
package io.prophecy.abinitio.xfr.parse

case class OPAREN() extends CustomToken
