/*
 * Defines the tokens a lexer for DML record schemas emits and the errors that lexing or parsing
 * reports with a line and column. Every token mixes in Positional so that its source position can
 * be attached to it, and the error types carry that position as a pLocation.
 */
package io.prophecy.abinitio.dml

import scala.util.parsing.input._

case class pSchemaLexerError(location: pLocation, msg: String) extends pSchemaCompilationError

/**
 * Both error case classes extend a sealed trait, so a match over compilation errors can be checked
 * for exhaustiveness.
 */
case class pSchemaParserError(location: pLocation, msg: String) extends pSchemaCompilationError

case class pLocation(line: Int, column: Int) {
  /**
   * For example, pLocation(3, 14) prints as "3:14".
   */
  override def toString = s"$line:$column"
}

/**
 * Positional adds a mutable pos that starts as NoPosition until the combinator parsers'
 * positioned(...) sets it.
 */
trait SchemaToken extends Positional

case class STRING_LITERAL(str: String) extends LITERAL

case class DOUBLE_LITERAL(dub: Double) extends LITERAL

/**
 * The field is a boxed java.lang.Integer rather than Int.
 */
case class INT_LITERAL(num: Integer) extends LITERAL

case class TYPE_SPECIFIER_LITERAL() extends LITERAL

case class IDENTIFIER(str: String) extends SchemaToken

/**
 * Case class equality ignores pos, so RECORD() equals RECORD() whatever their source positions.
 */
case class RECORD() extends SchemaToken

case class TYPE() extends SchemaToken

case class MAX_LEN() extends SchemaToken

case class IF() extends SchemaToken

case class ELSE() extends SchemaToken

case class CENTURY() extends SchemaToken

case class SIGNED() extends SchemaToken

case class ZEROFILL() extends SchemaToken

case class STRING() extends SchemaToken

case class INTEGER() extends SchemaToken

case class DATETIME() extends SchemaToken

case class TIMESTAMP() extends SchemaToken

case class EQUALS() extends SchemaToken

case class UNION() extends SchemaToken

case class SEMICOLON() extends SchemaToken

case class OPAREN() extends SchemaToken

case class CPAREN() extends SchemaToken

case class OBRACK() extends SchemaToken

case class CBRACK() extends SchemaToken

case class COMMA() extends SchemaToken

case class PACKED() extends SchemaToken

case class VARCHAR() extends SchemaToken

case class BIGINT() extends SchemaToken

case class ZONED() extends SchemaToken

case class VECTOR() extends SchemaToken

case class UNSIGNED() extends SchemaToken

case class VOID() extends SchemaToken

case class DOT() extends SchemaToken

case class QUESTION_MARK() extends SchemaToken

case class COLON() extends SchemaToken

case class NOT_OP1() extends SchemaToken

case class OBRACE() extends SchemaToken

case class CBRACE() extends SchemaToken

/**
 * LITERAL lets the parser accept any literal token through one type.
 */
trait LITERAL extends SchemaToken

sealed trait pSchemaCompilationError
