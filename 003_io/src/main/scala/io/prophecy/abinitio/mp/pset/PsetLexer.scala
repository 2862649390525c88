/*
 * Turns pset text into a list of positioned tokens using regex parsers. Automatic whitespace
 * skipping is off, so spaces stay inside text and line breaks become tokens. apply runs the tokens
 * parser over the whole input and turns any failure into a lexer error that carries line and
 * column. The alternatives are tried in a fixed order.
 */
package io.prophecy.abinitio.mp.pset

import scala.util.parsing.combinator.RegexParsers
import scala.util.parsing.input.Positional

class PsetLexer extends RegexParsers {

  def apply(code: String): Either[PSETLexerError, List[PsetToken]] = {
    // Because phrase must consume the entire input, leftover characters also end up in the
    // NoSuccess branch.
    parse(tokens, code) match {
      case NoSuccess(msg, next) =>
        Left(
          PSETLexerError(
            Location(next.pos.line, next.pos.column),
            msg +
              s" at possible token = ${next.first.toString}"
          )
        )
      case Success(result, next) => Right(result)
    }
  }

  def tokens: Parser[List[PsetToken]] = {
    // Order decides ties. For "12|", textValue's lookahead rejects "12" because a simple token
    // sits right before the pipe, so number takes it. For "12 abc|", the whole run becomes
    // TEXT_VALUE.
    phrase(
      rep1(
        theTrue | theFalse | newline | textValue | realNumber | number | identifierWithColon | identifier | pipe
      )
    ) ^^ { case tokens =>
      tokens
    }
  }

  /**
   * This matches bare booleans, identifiers, integers, dotted or colon-joined keys, and fractions
   * like ".5".
   */
  private final val toBeSkippedTokens = "(True|False|([a-zA-Z_][a-zA-Z0-9_]*|(-)?[0-9]+)((\\.|\\:)[a-zA-Z0-9_]+)?|\\.[0-9]+)"
  // Text runs up to a pipe or newline, unless it starts with a simple token that is directly followed by a pipe or newline
  def textValue: Parser[TEXT_VALUE] = positioned {
    (s"(?!($toBeSkippedTokens[|]|\n))" + """((\\[|])|("[|]")|[^|\n])+""").r ^^ { str =>
      TEXT_VALUE(str)
    }
  }
  def identifier: Parser[IDENTIFIER] = positioned {
    "[a-zA-Z_][a-zA-Z0-9_]*".r ^^ { str =>
      IDENTIFIER(str)
    }
  }
  def identifierWithColon: Parser[IDENTIFIER_WITH_COLON] = positioned {
    "[a-zA-Z_][a-zA-Z0-9_]*(\\:)[a-zA-Z0-9_]+".r ^^ { str =>
      // For "a:b", the split gives head "a" and last "b".
      val tokens = str.split("\\:")
      IDENTIFIER_WITH_COLON(tokens.head, tokens.last)
    }
  }
  def number: Parser[NUMBER] = positioned {
    "(-)?[0-9]+[d]*".r ^? ({
      // Values outside the Int range fail to parse, so the lexer returns Left.
      case num if scala.util.Try(num.toInt).isSuccess => NUMBER(num.toInt)
    }, num => s"number out of range: $num")
  }
  def realNumber: Parser[REAL_NUMBER] =
    "(-)?[0-9]*\\.[0-9]+".r ^^ { dub =>
      REAL_NUMBER(dub.toDouble)
    }
  def newline: Parser[NEWLINE] = positioned {
    "(\\r\\n?|\\n|\n)".r ^^ { _ => NEWLINE()}
  }

  // Symbols
  def theFalse: Parser[FALSE]     = positioned { "False(?![^|\\r\\n])".r ^^ (_ => FALSE()) }
  /**
   * The lookahead means True matches only before a pipe, a line break or the end of input, so
   * "Trueish" falls through to text or identifier.
   */
  def theTrue: Parser[TRUE]     = positioned { "True(?![^|\\r\\n])".r ^^ (_ => TRUE()) }
  def pipe: Parser[PIPE] = positioned { "|" ^^ (_ => PIPE()) }
  /**
   * With this off, leading spaces are kept in the text instead of being dropped.
   */
  override def skipWhitespace = false
  def obrace: Parser[OBRACE]     = positioned { "{" ^^ (_ => OBRACE()) }
  def cbrace: Parser[CBRACE]     = positioned { "}" ^^ (_ => CBRACE()) }
  def semicolon: Parser[SEMICOLON]     = positioned { ";" ^^ (_ => SEMICOLON()) }

}

trait PsetToken extends Positional

case class NEWLINE() extends PsetToken

case class PIPE() extends PsetToken

case class OBRACE() extends PsetToken

case class SEMICOLON() extends PsetToken

case class CURLY_BRACE_CONTENT(value: String) extends PsetToken

case class REAL_NUMBER(value:Double) extends PsetToken

case class TRUE() extends PsetToken

case class TEXT_VALUE(value:String) extends PsetToken

case class IDENTIFIER_WITH_COLON(parentKey: String, childKey: String) extends PsetToken

sealed trait PSETCompilationError

case class PSETLexerError(location: Location, msg: String) extends PSETCompilationError

case class PSETParserError(location: Location, msg: String) extends PSETCompilationError

case class Location(line: Int, column: Int) {
  /**
   * This renders as line:column, for example "3:14".
   */
  override def toString = s"$line:$column"
}
