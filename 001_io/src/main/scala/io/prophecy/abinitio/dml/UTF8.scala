/*
 * Token the lexer emits for the keyword utf8; it holds no data.
 */
package io.prophecy.abinitio.dml

case class UTF8() extends SchemaToken
