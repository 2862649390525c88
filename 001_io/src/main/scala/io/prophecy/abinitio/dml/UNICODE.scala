/*
 * Token the lexer emits for the keyword unicode; it holds no data.
 */
package io.prophecy.abinitio.dml

case class UNICODE() extends SchemaToken
