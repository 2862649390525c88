/*
 * A parameterless CustomToken; with no fields, matching on COMMENT() checks only its type.
 */
package io.prophecy.abinitio.xfr.parse

case class COMMENT() extends CustomToken
