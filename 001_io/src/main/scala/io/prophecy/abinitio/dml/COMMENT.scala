/*
 * Marks a lexed comment; all instances are equal, so the lexer's tokens parser filters them out.
 */
package io.prophecy.abinitio.dml

case class COMMENT() extends SchemaToken
