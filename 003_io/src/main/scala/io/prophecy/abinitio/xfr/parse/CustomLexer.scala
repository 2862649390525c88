/*
 * Turns source text into a flat list of tokens for a later parser, using Scala's RegexParsers.
 * apply runs tokens over the whole input. At each position tokens tries one ordered list of
 * sub-lexers and takes the first that matches, so the order of that list, not the length of a
 * match, decides how ambiguous text is split. Whitespace is skipped between tokens, and comments
 * and line continuations are lexed but then dropped. A failure becomes a CustomLexerError carrying
 * the line and column where lexing stopped.
 */
package io.prophecy.abinitio.xfr.parse

import io.prophecy.abinitio.dml.CommonLexerRegex

import scala.util.parsing.combinator.RegexParsers

class CustomLexer extends RegexParsers {

  override def skipWhitespace = true

  /**
   * Newlines are included, so line breaks are skipped like spaces and produce no token.
   */
  override val whiteSpace = "[ \t\r\f\n]+".r

  /**
   * NoSuccess covers both failure and error results; its next reader points at the spot the lexer
   * could not get past, and that spot becomes the reported location.
   */
  def apply(code: String): Either[CustomLexerError, List[CustomToken]] = {
    parse(tokens, code) match {
      case NoSuccess(msg, next) =>
        Left(CustomLexerError(Location(next.pos.line, next.pos.column), msg))
      case Success(result, next) =>
        (Right(result))
    }
  }

  def tokens: Parser[List[CustomToken]] = {
    // phrase makes lexing fail unless the whole input is consumed, and rep1 turns empty or
    // whitespace-only input into an error rather than an empty list. Order matters here: string
    // literals come before identifiers so E"x" is a string, datetime precedes date and integer
    // precedes int so those words are not split, colons precedes colon, operator3 precedes equal
    // so == stays one token, and identifier1 precedes the bare keyword parsers so typeName is one
    // IDENTIFIER rather than TYPE followed by Name.
    phrase(
      rep1(
        stringLiteral | singleLineComment | multiLineComment | lineCont | bigEndian | littleEndian | identifier1 | datetimeIntegerIdentifier | dateIntIdentifier | literal | begin | block |
          record | end | theType | metadata | colons | colon | let | constant | packed | ebcdic | utf8 |
          ascii | iso_latin | datetime | date | decimal | string | maxLen | split | exit | charset | century | signReserved | signReserved2 |
          integer | int | long | double | real | float | semi | question | signed | unsigned | unicode | oParen | cParen | oBrack | cBrack | oBrace | cBrace | semi |
          theNull | theFor | theIf | theElse | theIIf | switch | theWhile |
          theCase | theMember | theTrue | theTrue2 | theFalse | theFalse2 | comma | dollar | dot | operator1 | operator2 | operator3 | operator4 | unary_operator | equal | void | vector | identifier2 | minus
      )
    ) ^^ { rawTokens =>
      // Comment and continuation tokens only consume text; removing them here means the grammar
      // never has to skip them.
      rawTokens.filter(x => x != COMMENT() && x != LINECONT())
    }
  }

  /**
   * Shared by identifier1 and literal2 as a regex alternation; a word counts as keyword-prefixed
   * when it begins with any entry, e.g. orderId begins with or.
   */
  val keyword =
    "(type|string|decimal|datetime|date|integer|int|begin|constant|record|end|NULL|for|if|IIF|else|let|date_|maximum_length|century|sign_reserved|packed|ebcdic|ascii|iso_latin|utf8|big|endian|split|member|vector|signed|TRUE|FALSE|switch|case|default|unsigned|long|double|float|real|void|while|and|or|block|not)"

  /**
   * Matches a keyword followed by at least one more identifier character, so typeName or end_date
   * become IDENTIFIER while a bare type falls through to the keyword parsers. The lookahead
   * excludes words starting with datetime or integer, which datetimeIntegerIdentifier handles.
   */
  def identifier1: Parser[IDENTIFIER] = positioned {
    ("(?!datetime|integer)" + keyword + "[a-zA-Z0-9_][a-zA-Z0-9_]*").r ^^ (s =>
      IDENTIFIER(s)
    )
  }

  /**
   * Example: integer_value lexes as IDENTIFIER, while a bare integer does not match because at
   * least one trailing character is required.
   */
  def datetimeIntegerIdentifier: Parser[IDENTIFIER] = positioned {
    "(datetime|integer)[a-zA-Z0-9_]+".r ^^ (s => IDENTIFIER(s))
  }

  /**
   * Covers words that start with date or int but not datetime or integer, such as date_fmt or
   * intval, again requiring at least one trailing character.
   */
  def dateIntIdentifier: Parser[IDENTIFIER] = positioned {
    "(?!datetime|integer)(date|int)[a-zA-Z0-9_]+".r ^^ (s => IDENTIFIER(s))
  }

  /**
   * Fallback identifier placed after every keyword and operator parser in tokens, so it only
   * receives words none of those claimed.
   */
  def identifier2: Parser[IDENTIFIER] = positioned {
    "[a-zA-Z_][a-zA-Z0-9_]*".r ^^ (s => IDENTIFIER(s))
  }

  /**
   * Receives string contents with the quotes already removed. A body made of a single backslash
   * becomes two backslashes; any longer body has every backslash-x pair rewritten with a doubled
   * backslash; empty and other one-character bodies pass through unchanged.
   */
  private def processEscapeCharacters(input: String) = {
    input match {
      case "\\"               => "\\\\"
      // In the replacement string each doubled backslash stands for one literal backslash, so one
      // extra backslash is inserted before x.
      case s if s.length > 1  => s.replaceAll("\\\\x", "\\\\\\\\x")
      case _ => input
    }
  }

  /**
   * Double-quoted text may contain runs of backslashes before an escaped quote; single-quoted text
   * may not contain a quote. The prefixed forms E, e or A drop two leading characters instead of
   * one, so E'abc' yields abc.
   */
  def stringLiteral: Parser[STRING_LITERAL] = positioned {
    ("\"((\\\\)+\\\"|[^\"]|\\\\)*\"".r ^^ (s =>
      STRING_LITERAL(if (s.isEmpty) s else processEscapeCharacters(s.substring(1, s.size - 1)))) |
      "'([^']|\\n)*'".r ^^ (s => STRING_LITERAL(if (s.isEmpty) s else processEscapeCharacters(s.substring(1, s.size - 1)))) |
      "[E|e|A]\"[^\"]*\"".r ^^ (s => STRING_LITERAL(if (s.isEmpty) s else processEscapeCharacters(s.substring(2, s.size - 1)))) |
      "[E|e|A]'[^']*'".r ^^ (s => STRING_LITERAL(if (s.isEmpty) s else processEscapeCharacters(s.substring(2, s.size - 1)))))
  }


  /**
   * Also lexes numbers. Hex digits after 0x must be upper case, and the decimal form is tried
   * before the plain integer form so 1.5 is not split into 1 and .5.
   */
  def literal: Parser[LITERAL] = positioned {
    ("\"((\\\\)+\\\"?|[^\"]|\\\\)*\"".r ^^ (s =>
      STRING_LITERAL(if (s.isEmpty) s else processEscapeCharacters(s.substring(1, s.size - 1)))) |
      "'[^']*'".r ^^ (s => STRING_LITERAL(if (s.isEmpty) s else processEscapeCharacters(s.substring(1, s.size - 1)))) |
      "[E|e|A]\"[^\"]*\"".r ^^ (s => STRING_LITERAL(if (s.isEmpty) s else processEscapeCharacters(s.substring(2, s.size - 1)))) |
      "[E|e|A]'[^']*'".r ^^ (s => STRING_LITERAL(if (s.isEmpty) s else processEscapeCharacters(s.substring(2, s.size - 1)))) |
      "(0x)[0-9A-F]+".r ^^ { hex =>
        // Values too large for Int fall back to Long: 0x80000000 is 2147483648, above
        // Int.MaxValue, so it becomes LONG_LITERAL. A value too large for Long makes parseLong
        // throw NumberFormatException instead of returning a Left.
        try {
          INT_LITERAL(Integer.parseInt(hex.substring(2), 16))
        } catch {
          case _: NumberFormatException =>
            LONG_LITERAL(java.lang.Long.parseLong(hex.substring(2), 16))
        }
      } |
      "[0-9]*\\.[0-9]+(F|D)?".r ^^ { dub =>
        // A trailing F or D is stripped before conversion, so .5F becomes 0.5; both suffixes give
        // the same DOUBLE_LITERAL.
        if (dub.endsWith("F") || dub.endsWith("D"))
          DOUBLE_LITERAL(dub.substring(0, dub.length - 1).toDouble)
        else
          DOUBLE_LITERAL(dub.toDouble)
      } |
      "[0-9]+[d]*".r ^^ { dub =>
        // One trailing d is removed, so 12d gives INT_LITERAL(12).
        val num = if (dub.endsWith("d")) {
          dub.substring(0, dub.length - 1)
        } else {
          dub
        }
        // Same Int-then-Long fallback as the hex case: 3000000000 exceeds Int.MaxValue and becomes
        // LONG_LITERAL(3000000000).
        try {
          INT_LITERAL(num.toInt)
        } catch {
          case _: NumberFormatException =>
            LONG_LITERAL(num.toLong)
        }
      }
      )
  }

  /**
   * Matches two or more whitespace-separated words, none beginning with a keyword, in, or a digit,
   * when a comma or closing paren follows, and returns them trimmed as one string; e.g. foo bar)
   * yields STRING_LITERAL("foo bar").
   */
  def literal2: Parser[LITERAL] = positioned {
    ("(((?!" + keyword + "|in|[0-9]+)[_a-zA-Z0-9]+\\s)+((?!" + keyword + "|in|[0-9]+)[_a-zA-Z0-9]+(\\s)*))(?=[,)])".r ^^ (s => STRING_LITERAL(if (s.isEmpty) s else s.trim)))
  }

  def operator1: Parser[BIN_OP1] = positioned {
    "(\\*|%|/)".r ^^ (x => BIN_OP1(x))
  }

  def operator2: Parser[BIN_OP2] = positioned {
    "(\\+|>>|<<)".r ^^ (x => BIN_OP2(x))
  }

  /**
   * Longer operators are listed first in the alternation so >= is not read as > followed by =.
   */
  def operator3: Parser[BIN_OP3] = positioned {
    "(>=|<=|<>|<|>|!=|==)".r ^^ {
      // Both inequality spellings are normalised to the text =!=, so != and <> yield identical
      // tokens.
      case x @ ("!=" | "<>") => BIN_OP3("=!=")
      case x                 => BIN_OP3(x)
    }
  }

  /**
   * and and or reach this parser only when they stand alone as words; longer words like order were
   * already taken by identifier1.
   */
  def operator4: Parser[BIN_OP4] = positioned {
    "(\\|\\||&&|and|or|&|\\|)".r ^^ (x => BIN_OP4(x))
  }

  /**
   * ! followed by = never gets here because operator3 is tried earlier and claims !=.
   */
  def unary_operator: Parser[UN_OP] = positioned {
    "(not|!|~)".r ^^ (x => UN_OP(x))
  }

  /**
   * The comment patterns come from CommonLexerRegex; positioned is not applied because these
   * tokens are removed in tokens anyway.
   */
  def singleLineComment: Parser[COMMENT] = {
    CommonLexerRegex.singleLineCommentRegex ^^^ {
      COMMENT()
    }
  }

  def multiLineComment: Parser[COMMENT] = {
    CommonLexerRegex.multiLineCommentRegex ^^^ {
      COMMENT()
    }
  }

  /**
   * Line continuations work the same way: the matched text is consumed and the LINECONT token is
   * discarded.
   */
  def lineCont: Parser[LINECONT] = {
    CommonLexerRegex.lineContinuation ^^^ {
      LINECONT()
    }
  }

  def theType: Parser[TYPE] = positioned {
    "type" ^^ (_ => TYPE())
  }

  def metadata: Parser[METADATA] = positioned {
    "metadata" ^^ (_ => METADATA())
  }

  def string: Parser[STRING] = positioned {
    "string" ^^ (_ => STRING())
  }

  def decimal: Parser[DECIMAL] = positioned {
    "decimal" ^^ (_ => DECIMAL())
  }

  def date: Parser[DATE] = positioned {
    "date" ^^ (_ => DATE())
  }

  def datetime: Parser[DATETIME] = positioned {
    "datetime" ^^ (_ => DATETIME())
  }

  def integer: Parser[INTEGER] = positioned {
    "integer" ^^ (_ => INTEGER())
  }

  def int: Parser[INT] = positioned { "int" ^^ (_ => INT()) }

  def begin: Parser[BEGIN] = positioned {
    "begin" ^^ (_ => BEGIN())
  }

  def record: Parser[RECORD] = positioned {
    "record" ^^ (_ => RECORD())
  }

  def end: Parser[END] = positioned {
    "end" ^^ (_ => END())
  }

  /**
   * Must stay ahead of colon in tokens, otherwise :: would lex as two COLON tokens.
   */
  def colons: Parser[COLONS] = positioned {
    "::" ^^ (_ => COLONS())
  }

  def question: Parser[QUESTION] = positioned {
    "?" ^^ (_ => QUESTION())
  }

  def colon: Parser[COLON] = positioned {
    ":" ^^ (_ => COLON())
  }

  def semi: Parser[SEMICOLON] = positioned {
    ";" ^^ (_ => SEMICOLON())
  }

  def oParen: Parser[OPAREN] = positioned {
    "(" ^^ (_ => OPAREN())
  }

  def cParen: Parser[CPAREN] = positioned {
    ")" ^^ (_ => CPAREN())
  }

  def oBrack: Parser[OBRACK] = positioned {
    "[" ^^ (_ => OBRACK())
  }

  def cBrack: Parser[CBRACK] = positioned {
    "]" ^^ (_ => CBRACK())
  }

  def oBrace: Parser[OBRACE] = positioned {
    "{" ^^ (_ => OBRACE())
  }

  def cBrace: Parser[CBRACE] = positioned {
    "}" ^^ (_ => CBRACE())
  }

  def theNull: Parser[NULL] = positioned {
    "NULL" ^^ (_ => NULL())
  }

  def theFor: Parser[FOR] = positioned {
    "for" ^^ (_ => FOR())
  }

  def theIf: Parser[IF] = positioned {
    "if" ^^ (_ => IF())
  }

  def theIIf: Parser[IIF] = positioned {
    "IIF" ^^ (_ => IIF())
  }

  def theElse: Parser[ELSE] = positioned {
    "else" ^^ (_ => ELSE())
  }

  def comma: Parser[COMMA] = positioned {
    "," ^^ (_ => COMMA())
  }

  def dollar: Parser[DOLLAR] = positioned {
    "$" ^^ (_ => DOLLAR())
  }

  def dot: Parser[DOT] = positioned {
    "." ^^ (_ => DOT())
  }

  def minus: Parser[MINUS] = positioned {
    "-" ^^ (_ => MINUS())
  }

  def let: Parser[LET] = positioned {
    "let" ^^ (_ => LET())
  }

  def constant: Parser[CONSTANT] = positioned {
    "constant" ^^ (_ => CONSTANT())
  }

  def maxLen: Parser[MAX_LEN] = positioned {
    "maximum_length" ^^ (_ => MAX_LEN())
  }

  def century: Parser[CENTURY] = positioned {
    "century" ^^ (_ => CENTURY())
  }

  def signReserved: Parser[SIGN_RESERVED] = positioned {
    "sign_reserved" ^^ (_ => SIGN_RESERVED())
  }

  /**
   * A second spelling, signReserved, yields the same SIGN_RESERVED token as sign_reserved.
   */
  def signReserved2: Parser[SIGN_RESERVED] = positioned {
    "signReserved" ^^ (_ => SIGN_RESERVED())
  }

  def equal: Parser[EQUAL] = positioned {
    "=" ^^ (_ => EQUAL())
  }

  def packed: Parser[PACKED] = positioned {
    "packed" ^^ (_ => PACKED())
  }

  def ebcdic: Parser[EBCDIC] = positioned {
    "ebcdic" ^^ (_ => EBCDIC())
  }

  def iso_latin: Parser[ISO_LATIN] = positioned {
    "iso_latin" ^^ (_ => ISO_LATIN())
  }

  def ascii: Parser[ASCII] = positioned {
    "ascii" ^^ (_ => ASCII())
  }

  def charset: Parser[CHARSET] = positioned { "charset" ^^ (_ => CHARSET()) }

  def utf8: Parser[UTF8] = positioned { "utf8" ^^ (_ => UTF8()) }

  /**
   * The two words and the single space between them form one token; a tab or several spaces
   * between the words will not match.
   */
  def bigEndian: Parser[BIGENDIAN] = positioned {
    "big endian" ^^ (_ => BIGENDIAN())
  }

  def littleEndian: Parser[LITTLE_ENDIAN] = positioned {
    "little endian" ^^ (_ => LITTLE_ENDIAN())
  }

  def split: Parser[SPLIT] = positioned { "split" ^^ (_ => SPLIT()) }

  def exit: Parser[EXIT] = positioned { "exit" ^^ (_ => EXIT()) }

  def theMember: Parser[MEMBER] = positioned {
    "member" ^^ (_ => MEMBER())
  }

  def vector: Parser[VECTOR] = positioned { "vector" ^^ (_ => VECTOR()) }

  def signed: Parser[SIGNED] = positioned { "signed" ^^ (_ => SIGNED()) }

  def block: Parser[BLOCK] = positioned { "block" ^^ (_ => BLOCK()) }

  def theTrue: Parser[TRUE] = positioned { "TRUE" ^^ (_ => TRUE()) }

  def theFalse: Parser[FALSE] = positioned { "FALSE" ^^ (_ => FALSE()) }

  /**
   * Title-case True and False map to the same tokens as TRUE and FALSE.
   */
  def theTrue2: Parser[TRUE] = positioned { "True" ^^ (_ => TRUE()) }

  def theFalse2: Parser[FALSE] = positioned { "False" ^^ (_ => FALSE()) }

  def switch: Parser[SWITCH] = positioned { "switch" ^^ (_ => SWITCH()) }

  def theCase: Parser[CASE] = positioned { "case" ^^ (_ => CASE()) }

  def unsigned: Parser[UNSIGNED] = positioned {
    "unsigned" ^^ (_ => UNSIGNED())
  }

  def unicode: Parser[UNICODE] = positioned {
    "unicode" ^^ (_ => UNICODE())
  }

  def long: Parser[LONG] = positioned { "long" ^^ (_ => LONG()) }

  def double: Parser[DOUBLE] = positioned { "double" ^^ (_ => DOUBLE()) }

  def float: Parser[FLOAT] = positioned { "float" ^^ (_ => FLOAT()) }

  def real: Parser[REAL] = positioned { "real" ^^ (_ => REAL()) }

  def void: Parser[VOID] = positioned { "void" ^^ (_ => VOID()) }

  def theWhile: Parser[WHILE] = positioned {
    "while" ^^ (_ => WHILE())
  }

}
