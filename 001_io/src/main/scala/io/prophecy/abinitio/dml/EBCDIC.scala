/*
 * Token the lexer emits for the keyword ebcdic; it holds no data.
 */
package io.prophecy.abinitio.dml

case class EBCDIC() extends SchemaToken
