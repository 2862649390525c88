/*
 * Token the lexer emits for the greater-than character; it has no fields.
 */
package io.prophecy.abinitio.dml

case class GREATER_THAN() extends SchemaToken
