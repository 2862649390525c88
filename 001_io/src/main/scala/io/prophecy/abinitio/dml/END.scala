/*
 * Token for the keyword end; longer words such as endian lex as identifiers instead.
 */
package io.prophecy.abinitio.dml

case class END() extends SchemaToken
