/*
 * Declares UNICODE() as a CustomToken with no fields, so all instances are equal.
 */
package io.prophecy.abinitio.xfr.parse

case class UNICODE() extends CustomToken
