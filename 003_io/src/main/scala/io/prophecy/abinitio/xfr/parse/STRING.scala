/*
 * Defines STRING as a CustomToken case class with no fields, so all of its instances are equal.
 */
package io.prophecy.abinitio.xfr.parse

case class STRING() extends CustomToken
