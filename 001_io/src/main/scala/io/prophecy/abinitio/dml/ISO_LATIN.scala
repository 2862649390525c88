/*
 * Token the lexer emits for the underscored keyword iso_latin; it has no fields.
 */
package io.prophecy.abinitio.dml

case class ISO_LATIN() extends SchemaToken
