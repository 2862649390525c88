/*
 * Token for the keyword real; it is typed as a LITERAL and has no fields.
 */
package io.prophecy.abinitio.dml

case class REAL() extends LITERAL
