/*
 * Token for the keyword float; it is typed as a LITERAL and has no fields.
 */
package io.prophecy.abinitio.dml

case class FLOAT() extends LITERAL
