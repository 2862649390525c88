/*
 * Defines MINUS as a CustomToken with no parameters, so instances are interchangeable.
 */
package io.prophecy.abinitio.xfr.parse

case class MINUS()          extends CustomToken
