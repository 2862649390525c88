/*
 * Token the lexer emits for the keyword package; it holds no data.
 */
package io.prophecy.abinitio.dml

case class PACKAGE() extends SchemaToken
