/*
 * Defines LET as a field-less CustomToken, distinguished from others only by type.
 */
package io.prophecy.abinitio.xfr.parse

case class LET() extends CustomToken
