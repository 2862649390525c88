/*
 * Turns a short field-path string into a FieldsAccess value in two stages. XMLFieldsLexer splits
 * the text into FieldToken values, and XMLFieldsParser reads that token list through a packrat
 * reader to choose one access form: element text, a plain element, an attribute, a sequence number
 * or bare text. XMLFieldsProcessor runs the lexer and then the parser, and returns either the
 * first Left error or the parsed access as Right.
 */
package io.prophecy.abinitio

import scala.util.parsing.combinator.{PackratParsers, Parsers, RegexParsers}
import scala.util.parsing.input.{NoPosition, Position, Positional, Reader}

sealed trait FieldToken extends Positional
trait FieldsAccess extends Positional

sealed trait xmlFieldsProcessError
case class TYPE(str: String)      extends FieldToken
case class ELEMENT(str: String)   extends FieldToken
case class SLASH()                extends FieldToken
case class SEQNUM()               extends FieldToken
case class TEXT()                 extends FieldToken
case class AT()                   extends FieldToken
case class RANGE()                extends FieldToken

case class xmlFieldsLexerError(location: xLocation, msg: String) extends xmlFieldsProcessError
case class xmlFieldsParserError(location: xLocation, msg: String) extends xmlFieldsProcessError
case class xLocation(column: Int) {
  override def toString = column.toString
}

class XMLFieldsLexer extends RegexParsers {
  override def skipWhitespace = true
  override val whiteSpace     = "[ \t\r\f\n]+".r

  /**
   * A percent sign followed by one letter, so "%t" becomes TYPE("%t").
   */
  def etype   = "%[a-zA-Z]".r ^^ TYPE
  def slash   = "/".r ^^ (_ => SLASH())
  def seqnum  = "seqnum()" ^^ (_ => SEQNUM())
  def text    = "text()" ^^ (_ => TEXT())
  /**
   * Accepts braces around one digit or n, with an optional dash and then digits or n. So "{1-n}"
   * and "{3}" match but "{12}" does not. The bounds are dropped and only RANGE() is kept.
   */
  def range   = "\\{(\\d|n)(-(\\d+|n))?\\}".r ^^ (_ => RANGE())
  def at      = "@".r ^^ (_ => AT())

  def element = positioned {
    "[a-zA-Z_][a-zA-Z0-9_]*".r ^^ ELEMENT
  }

  def tokens: Parser[List[FieldToken]] = {
    // seqnum and text are tried before element, so "seqnum()" and "text()" become SEQNUM and TEXT
    // rather than an ELEMENT followed by a failure on "()". phrase requires the whole input to be
    // consumed, and rep1 rejects an empty or whitespace-only string.
    phrase(rep1(etype | at | slash | seqnum | text | element | range)) ^^ { case rawTokens =>
      identity(rawTokens)
    }
  }

  /**
   * A failure reports the column of the character where lexing stopped, along with the
   * combinator's message.
   */
  def apply(code: String): Either[xmlFieldsLexerError, List[FieldToken]] = {
    parse(tokens, code) match {
      case NoSuccess(msg, next) => Left(xmlFieldsLexerError(xLocation(next.pos.column), msg))
      case Success(result, next) => Right(result)
    }
  }
}

case class TextAccess(name: Option[String] = None) extends FieldsAccess
case class SequenceNumber() extends FieldsAccess

class XMLFieldsParser extends Parsers with PackratParsers {
  override type Elem = FieldToken

  /**
   * Exposes the token list as a Reader for the combinators, and rest wraps the tail in a new
   * reader.
   */
  class XmlFieldTokenReader(tokens: Seq[FieldToken]) extends Reader[FieldToken] {
    override def first: FieldToken         = tokens.head
    override def atEnd: Boolean            = tokens.isEmpty
    override def pos: Position             = tokens.headOption.map(_.pos).getOrElse(NoPosition)
    override def rest: Reader[FieldToken]  = new XmlFieldTokenReader(tokens.tail)
  }

  def apply(tokens: Seq[FieldToken]): Either[xmlFieldsParserError, FieldsAccess] = {
    // Packrat parsers need a PackratReader to memoise their results, so the plain reader is
    // wrapped before fieldParser runs.
    val reader = new PackratReader(new XmlFieldTokenReader(tokens))
    fieldParser(reader) match {
      case NoSuccess(msg, next) => Left(xmlFieldsParserError(xLocation(next.pos.column), msg))
      case Success(result, next) => Right(result)
    }
  }

  lazy val fieldParser: PackratParser[FieldsAccess] = positioned {
    (opt(typeValue ~ SLASH()) ~ element ~ opt(range) ~ opt(SLASH() ~ textValue)) ^^ {
      case tpe~ELEMENT(name)~range~text => {
        if (text.nonEmpty) {
          TextAccess(Some(name))
        } else {
          SimpleFieldAccess(name)
        }
      }
    } |
    textValue ^^ (_ => TextAccess()) |
    (AT() ~ element ) ^^ { case _ ~ ELEMENT(name) => AttributeAccess(name)} |
    sequenceValue ^^ (_ => SequenceNumber())
  }

  /**
   * Each parser accepts exactly one token of the matching case class and otherwise fails, using
   * the given name in its message.
   */
  lazy val element: PackratParser[ELEMENT] = positioned(accept("element", { case id @ ELEMENT(name) => id}))
  lazy val range: PackratParser[RANGE] = positioned(accept("range", { case id @ RANGE() => id}))
  lazy val typeValue: PackratParser[TYPE] = positioned(accept("typeValue", { case id @ TYPE(name) => id}))
  lazy val textValue: PackratParser[TEXT] = positioned(accept("textValue", { case id @ TEXT() => id}))
  lazy val sequenceValue: PackratParser[SEQNUM] = positioned(accept("sequenceValue", { case id @ SEQNUM() => id}))
}

object XMLFieldsProcessor {
  def apply(
             content: String
           ) = {
    val lexer = new XMLFieldsLexer
    val parser = new XMLFieldsParser

    // The .right projections stop the for-comprehension at the first Left, so the parser never
    // runs when lexing fails.
    val fieldsAccessInfo = for {
      tokens <- lexer(content).right
      fieldsAccess <- parser(tokens).right
    } yield (fieldsAccess)

    fieldsAccessInfo
  }
}
