/*
 * Defines END as a CustomToken case class with no fields, matched by the pattern END() with
 * nothing to extract.
 */
package io.prophecy.abinitio.xfr.parse

case class END() extends CustomToken
