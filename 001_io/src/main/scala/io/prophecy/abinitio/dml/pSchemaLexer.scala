/*
 * Turns DML schema text into a flat list of SchemaToken values with Scala regex parser
 * combinators. apply runs tokens over the whole input and returns either the list or a line and
 * column with the parser's message. tokens is an ordered choice: at each position the first
 * alternative that matches wins, even if a later one would match more text, so a new parser must
 * be placed with care relative to parsers matching a prefix of the same text. Comment tokens are
 * produced like any other and removed before the list is returned.
 */
package io.prophecy.abinitio.dml

import io.prophecy.abinitio.dml.CommonLexerRegex._

import scala.util.Try
import scala.util.matching.Regex
import scala.util.parsing.combinator.RegexParsers

object pSchemaLexer extends RegexParsers {

  override def skipWhitespace = true // so whitespace can separate tokens

  /**
   * Only these five characters are skipped before each literal and regex parser; any other stray
   * character must match some token, or lexing stops there.
   */
  override val whiteSpace: Regex = "[ \t\r\f\n]+".r

  /**
   * Empty or whitespace-only input gives a Left because rep1 needs at least one token; input made
   * only of comments gives Right with an empty list, since comments are dropped after matching.
   */
  def apply(code: String): Either[pSchemaLexerError, List[SchemaToken]] = {
    parse(tokens, code) match {
      // NoSuccess covers both Failure and Error; next is where matching stopped, and its 1-based
      // line and column become the reported location.
      case NoSuccess(msg, next)  => Left(pSchemaLexerError(pLocation(next.pos.line, next.pos.column), msg))
      case Success(result, next) =>
        Right(result)
    }
  }

  /**
   * Order matters because literal(...) matches a prefix with no word boundary: with int before
   * integer, "integer" would lex as INT() then IDENTIFIER("eger"), and datetime precedes date for
   * the same reason. identifier1 comes before every keyword so "record_id" stays one IDENTIFIER,
   * while identifier2 comes after them so a bare "record" becomes RECORD().
   */
  def tokens: Parser[List[SchemaToken]] =
    // phrase fails unless all input is consumed; COMMENT has no constructor fields, so every
    // instance equals COMMENT() whatever its position and the filter removes them all.
    phrase(
      rep1(
        singleLineComment | multiLineComment | bigendian | littleEndian | identifier1 | record | ascii | utf8 | ebcdic | packed | isoLatin | ieee | begin | end | equals | greaterThan | union | maxLen | signed | charset | unicode | century | metadata | theType | signReserved |
          theNull | theIf | void | unsigned | theElse | oParen | cParen | oBrack | cBrack | oBrace | cBrace | dollar | semi | comma | notOp1 | plus | logicalOp | string | decimal | integer | int | double | real | long |
          datetime | date | timestamp | float | varchar | bigint | bitvector | zerofill | zoned | vector | literal | packagE | identifier2 | dot | questionMark | colon | newlineString
      )
    ) ^^ (rawTokens => rawTokens.filter(x => x != COMMENT()))

  /**
   * Interpolated raw into identifier1's regex; a word listed here keeps longer identifiers that
   * begin with it whole, otherwise "record_id" would lex as RECORD() then IDENTIFIER("_id").
   */
  val keyword =
    "(string|decimal|integer|int|long|ascii|utf8|ebcdic|isoLatin|record|union|end|maximum_length|datetime|date|NULL|type|timestamp|zoned|if|void|begin|end|or|OR|real|float|bit_vector_t|metadata|package|signed|unsigned|charset|unicode|vector|double|iso_latin|packed|ieee|century|sign_reserved|signReserved|else|varchar|bigint|zerofill)"
  /**
   * The keyword must be followed by at least one more word character, so an exact keyword never
   * matches here. The lookahead is needed because the alternation can backtrack to a shorter
   * keyword: "integer" would match as int plus "eger" and so become an identifier.
   */
  def identifier1: Parser[IDENTIFIER] =
    positioned {
      // identifiers starting with a keyword; bare datetime and integer are left to other parsers
      s"(?=(?!datetime[^a-zA-Z_]|integer(?![a-zA-Z_])))($keyword[a-zA-Z_0-9])[a-zA-Z0-9_]*".r ^^ (str => IDENTIFIER(str))
    }

  /**
   * Reached only for words no earlier parser takes, such as those not starting with a listed
   * keyword or an exact word with no parser of its own.
   */
  def identifier2: Parser[IDENTIFIER] =
    positioned {
      "[a-zA-Z_][a-zA-Z0-9_]*".r ^^ (str => IDENTIFIER(str))
    }

  /**
   * Both comment parsers yield a COMMENT with no text, which tokens later filters out.
   */
  def singleLineComment: Parser[COMMENT] = singleLineCommentRegex ^^^ (COMMENT())

  def multiLineComment: Parser[COMMENT] = multiLineCommentRegex ^^^ (COMMENT())

  def literal: Parser[LITERAL] = positioned {
    // The lazy match ends at the first closing quote and no escapes are recognised; substring
    // drops both quotes, so "abc" gives abc and "" gives the empty string.
    val str1 = regex("\"[^\"]*?\"".r) ^^ (str => STRING_LITERAL(if (str.isEmpty) str else str.substring(1, str.length - 1)))
    val str2 = regex("'[^']*?'".r) ^^ (str => STRING_LITERAL(if (str.isEmpty) str else str.substring(1, str.length - 1)))
    // One prefix character before the quote is dropped along with the quotes, so E"abc" gives
    // STRING_LITERAL(abc).
    val str3 = regex("[E|e|A]\"[^\"]*\"".r) ^^ (
        str => STRING_LITERAL(if (str.isEmpty) str else str.substring(2, str.length - 1))
    )
    val str4 = regex("[E|e|A]'[^']*'".r) ^^ (
        str => STRING_LITERAL(if (str.isEmpty) str else str.substring(2, str.length - 1))
    )
    // One trailing d is stripped, so "12d" gives INT_LITERAL(12). A number that toInt cannot
    // read does not match here, so apply returns a Left.
    val num1 = regex("(-)?[0-9]+[d]*".r) ^? Function.unlift((dub: String) => {
      val number = if (dub.endsWith("d")) dub.substring(0, dub.length - 1) else dub
      Try(INT_LITERAL(number.toInt)).toOption
    })
    // Needs a dot followed by at least one digit, so -.5 gives DOUBLE_LITERAL(-0.5), while 5.
    // lexes as INT_LITERAL(5) followed by DOT().
    val num2    = regex("(-)?[0-9]*\\.[0-9]+".r) ^^ (dub => DOUBLE_LITERAL(dub.toDouble))
    val typSpec = regex("(int)".r) ^^ (_ => TYPE_SPECIFIER_LITERAL())
    // num2 is tried before num1, so 1.5 becomes one DOUBLE_LITERAL instead of INT_LITERAL(1)
    // followed by DOUBLE_LITERAL(0.5).
    str3 | str4 | str1 | str2 | num2 | num1 | typSpec
  }

  def string: Parser[STRING] = positioned {
    literal("string") ^^ (_ => STRING())
  }

  def decimal: Parser[DECIMAL] = positioned {
    literal("decimal") ^^ (_ => DECIMAL())
  }

  def date: Parser[DATE] = positioned {
    literal("date") ^^ (_ => DATE())
  }

  def datetime: Parser[DATETIME] = positioned {
    literal("datetime") ^^ (_ => DATETIME())
  }

  def timestamp: Parser[TIMESTAMP] = positioned {
    literal("timestamp") ^^ (_ => TIMESTAMP())
  }

  def integer: Parser[INTEGER] = positioned {
    literal("integer") ^^ (_ => INTEGER())
  }

  def int: Parser[INT] = positioned {
    literal("int") ^^ (_ => INT())
  }

  def long: Parser[LONG] = positioned {
    literal("long") ^^ (_ => LONG())
  }

  def ascii: Parser[ASCII] = positioned {
    literal("ascii") ^^ (_ => ASCII())
  }

  def utf8: Parser[UTF8] = positioned {
    literal("utf8") ^^ (_ => UTF8())
  }

  def ieee: Parser[IEEE] = positioned {
    literal("ieee") ^^ (_ => IEEE())
  }

  def ebcdic: Parser[EBCDIC] = positioned {
    literal("ebcdic") ^^ (_ => EBCDIC())
  }

  def isoLatin: Parser[ISO_LATIN] = positioned {
    literal("iso_latin") ^^ (_ => ISO_LATIN())
  }

  def record: Parser[RECORD] = positioned {
    literal("record") ^^ (_ => RECORD())
  }

  def theType: Parser[TYPE] = positioned {
    literal("type") ^^ (_ => TYPE())
  }

  def union: Parser[UNION] = positioned {
    literal("union") ^^ (_ => UNION())
  }

  def end: Parser[END] = positioned {
    literal("end") ^^ (_ => END())
  }

  /**
   * Listed after literal in tokens, so a dot followed by a digit is read as part of a number, not
   * as DOT().
   */
  def dot: Parser[DOT] = positioned {
    literal(".") ^^ (_ => DOT())
  }

  def questionMark: Parser[QUESTION_MARK] = positioned {
    literal("?") ^^ (_ => QUESTION_MARK())
  }

  def colon: Parser[COLON] = positioned {
    literal(":") ^^ (_ => COLON())
  }

  def maxLen: Parser[MAX_LEN] = positioned {
    literal("maximum_length") ^^ (_ => MAX_LEN())
  }

  def century: Parser[CENTURY] = positioned {
    literal("century") ^^ (_ => CENTURY())
  }

  def metadata: Parser[METADATA] = positioned {
    literal("metadata") ^^ (_ => METADATA())
  }

  def signReserved: Parser[SIGN_RESERVED] = positioned {
    (literal("sign_reserved") | literal("signReserved")) ^^ (_ => SIGN_RESERVED())
  }

  def zerofill: Parser[ZEROFILL] = positioned {
    literal("zerofill") ^^ (_ => ZEROFILL())
  }

  def equals: Parser[EQUALS] = positioned {
    literal("=") ^^ (_ => EQUALS())
  }

  def theNull: Parser[NULL] = positioned {
    literal("NULL") ^^ (_ => NULL())
  }

  def oParen: Parser[OPAREN] = positioned {
    literal("(") ^^ (_ => OPAREN())
  }

  def cParen: Parser[CPAREN] = positioned {
    literal(")") ^^ (_ => CPAREN())
  }

  def oBrack: Parser[OBRACK] = positioned {
    literal("[") ^^ (_ => OBRACK())
  }

  def cBrack: Parser[CBRACK] = positioned {
    literal("]") ^^ (_ => CBRACK())
  }

  def semi: Parser[SEMICOLON] = positioned {
    literal(";") ^^ (_ => SEMICOLON())
  }

  def comma: Parser[COMMA] = positioned {
    literal(",") ^^ (_ => COMMA())
  }

  def notOp1: Parser[NOT_OP1] = positioned {
    literal("!") ^^ (_ => NOT_OP1())
  }

  def dollar: Parser[DOLLAR] = positioned {
    literal("$") ^^ (_ => DOLLAR())
  }

  def theIf: Parser[IF] = positioned {
    literal("if") ^^ (_ => IF())
  }

  def theElse: Parser[ELSE] = positioned {
    literal("else") ^^ (_ => ELSE())
  }

  def begin: Parser[BEGIN] = positioned {
    literal("begin") ^^ (_ => BEGIN())
  }

  def packed: Parser[PACKED] = positioned {
    literal("packed") ^^ (_ => PACKED())
  }

  def varchar: Parser[VARCHAR] = positioned {
    literal("varchar") ^^ (_ => VARCHAR())
  }

  def signed: Parser[SIGNED] = positioned {
    literal("signed") ^^ (_ => SIGNED())
  }

  def charset: Parser[CHARSET] = positioned {
    literal("charset") ^^ (_ => CHARSET())
  }

  def unicode: Parser[UNICODE] = positioned {
    literal("unicode") ^^ (_ => UNICODE())
  }

  def bigint: Parser[BIGINT] = positioned {
    literal("bigint") ^^ (_ => BIGINT())
  }

  def bitvector: Parser[BITVECTOR] = positioned {
    literal("bit_vector_t") ^^ (_ => BITVECTOR())
  }

  def double: Parser[DOUBLE] = positioned {
    literal("double") ^^ (_ => DOUBLE())
  }

  def float: Parser[FLOAT] = positioned {
    literal("float") ^^ (_ => FLOAT())
  }

  def real: Parser[REAL] = positioned {
    literal("real") ^^ (_ => REAL())
  }

  /**
   * The literal holds exactly one space, and whitespace is skipped only before it, so "big
   * endian" with two spaces lexes as IDENTIFIER(big) then IDENTIFIER(endian).
   */
  def bigendian: Parser[BIGENDIAN] = positioned {
    literal("big endian") ^^ (_ => BIGENDIAN())
  }

  def greaterThan: Parser[GREATER_THAN] = positioned {
    literal(">") ^^ (_ => GREATER_THAN())
  }

  def littleEndian: Parser[LITTLE_ENDIAN] = positioned {
    literal("little endian") ^^ (_ => LITTLE_ENDIAN())
  }

  def unsigned: Parser[UNSIGNED] = positioned {
    literal("unsigned") ^^ (_ => UNSIGNED())
  }

  def void: Parser[VOID] = positioned {
    literal("void") ^^ (_ => VOID())
  }

  def zoned: Parser[ZONED] = positioned {
    literal("zoned") ^^ (_ => ZONED())
  }

  def vector: Parser[VECTOR] = positioned {
    literal("vector") ^^ (_ => VECTOR())
  }

  def oBrace: Parser[OBRACE] = positioned {
    literal("{") ^^ (_ => OBRACE())
  }

  def cBrace: Parser[CBRACE] = positioned {
    literal("}") ^^ (_ => CBRACE())
  }

  def plus: Parser[PLUS] = positioned {
    literal("+") ^^ (_ => PLUS())
  }

  /**
   * Matches the two source characters backslash and n; an actual newline is skipped as whitespace
   * and never reaches here.
   */
  def newlineString: Parser[NEWLINE_STRING] =
    positioned {
      literal("\\n") ^^ (_ => NEWLINE_STRING())
    }

  def packagE: Parser[PACKAGE] =
    positioned {
      literal("package") ^^ (_ => PACKAGE())
    }

  /**
   * op keeps the matched text, either && or ||; a lone & or | matches no parser, so apply returns
   * a Left at that spot.
   */
  def logicalOp: Parser[LOGICAL_OP] = positioned {
    "&&|\\|\\|".r ^^ (op => LOGICAL_OP(op))
  }
}
