/*
 * Token for the keyword double; it is typed as a LITERAL and has no fields.
 */
package io.prophecy.abinitio.dml

case class DOUBLE() extends LITERAL
