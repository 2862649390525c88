/*
 * Parses lexer tokens into a ParameterSet, or into a PSETParserError with the failing line and
 * column. apply feeds the tokens through MPFormatTokenReader and a PackratReader into
 * parameterSet. parameterSet maps each key line's parameterInfo by key, in first-seen order. Each
 * line is a key followed by pipe-separated fields: singleParameter reads one field, and paramValue
 * picks its value by trying alternatives in a fixed order. The accept-based parsers at the end
 * each match a single token kind.
 */
package io.prophecy.abinitio.mp.pset

import io.prophecy.abinitio.mp.ast.{ParameterSet, _}
import org.slf4j.LoggerFactory

import scala.collection.mutable
import scala.util.parsing.combinator._
import scala.util.parsing.input.{NoPosition, Position, Reader}

class PsetParser extends Parsers with PackratParsers {
  protected val logger = LoggerFactory.getLogger("PsetParser")

  override type Elem = PsetToken

  /**
   * Set these before apply: debug logs each matched token, and tokenDebug logs the first 30 tokens
   * whenever a reader is built.
   */
  var debug     = false
  var tokenDebug = false

  def apply(tokens: Seq[PsetToken]): Either[PSETParserError, MPFormatAST] = {
    val reader = new PackratReader(new MPFormatTokenReader(tokens))
    // phrase fails unless every token is used, so trailing newlines are consumed here. At the end
    // of input the error position is NoPosition, so line and column are 0.
    phrase(parameterSet <~ rep(NEWLINE()))(reader) match {
      case NoSuccess(msg, next) =>
        Left(PSETParserError(Location(next.pos.line, next.pos.column), msg))
      case Success(result, _) =>
        Right(result)
    }
  }

  lazy val parameterSet: PackratParser[ParameterSet] = positioned {
    rep1(parameterInfo) ^^ { case list =>
      // A repeated key replaces the earlier value but keeps its original place in the order.
      val parameterMap: mutable.LinkedHashMap[KeyInfo, (Option[Any], Option[ParameterInfo])] = mutable.LinkedHashMap()
      list.foreach(
        x => parameterMap.put(x.key, (x.value, Some(x)))
      )
      ParameterSet(
        parameterMap
      )
    }
  }

  /**
   * The first three fields after the key are discarded, so key|a|b|c|x|y keeps only x and y.
   */
  lazy val parameterInfo: PackratParser[ParameterInfo] = positioned {
    (identifier ~ repN(3, singleParameter) ~ rep1(singleParameter) ~ (NEWLINE() ?)) ^^ {
      case (keyInfo ~ _) ~ paramValues ~ _ =>
        // TODO: Only join "simple strings" with |, not everything
        // can be represented using proper mp abstractions
        val filteredValue = paramValues.filter(
          x => x.value.isDefined
        )
        // A single field keeps its value as is. Several fields drop their None values and join the
        // rest with |, so fields x, none, true give "x|true".
        if(paramValues.length == 1)
          ParameterInfo(
            keyInfo,
            value = paramValues.head.value
          )
        else if(paramValues.isEmpty)
          ParameterInfo(
            keyInfo,
            value = None
          )
        else
          ParameterInfo(
            keyInfo,
            value = Some(filteredValue.map(_.value.get.toString).mkString("|"))
          )
    }
  }

  /**
   * The pipe-with-value case must come first; otherwise the bare pipe would always match and leave
   * the value token unread.
   */
  lazy val singleParameter: PackratParser[ParameterValue] = positioned {
    (PIPE() ~ (paramValue)) ^^ {
      case _ ~ value =>
        ParameterValue(
          value = value.value
        )
    } |
    (PIPE()) ^^ { case _ =>
        ParameterValue(
          value = Some("")
        )
    }
  }

  /**
   * The first match wins. Adjacent key and text tokens are glued into one string. Because
   * simpleIdentifier and textValue come earlier, the identifier case only adds colon keys.
   */
  lazy val paramValue: PackratParser[ParameterValue] = positioned {
    (rep1((identifier ~ textValue))) ^^ {
      case list =>
        ParameterValue(
          value = Some(
            list.map {
              case k ~ t =>
                k.stringValue() + t.value
            }.mkString("")
          )
        )
    } |
    FALSE() ^^ {
      case _ =>
        ParameterValue(
          value = Some(false)
        )
    } |
    TRUE() ^^ {
      case _ =>
        ParameterValue(
          value = Some(true)
        )
    } |
    number ^^ {
      case value =>
        ParameterValue(
          value = Some(value.value)
        )
    } |
    (textValue) ^^ {
      case value =>
        // Every text value has real CRLF turned into LF, and the written escapes \r\n and \t
        // turned into a newline and a tab.
        value.value match {
          case d: String if d.startsWith("{") && d.endsWith("}") =>
            // doesn't look like we want to do this.
            // todo: parse error here if you find it
            if(false) {
              ParameterValue(
                value = Some(
                  d.substring(1, d.length() - 1).split(";").map(_.trim).toList
                )
              )
            } else {
              ParameterValue(
                value = Some(
                  d
                    .replaceAll("\r\n", "\n")
                    .replaceAll("\\\\r\\\\n", "\n")
                    .replaceAll("\\\\t", "\t")
                )
              )
            }
          case default =>
            ParameterValue(
              value = Some(
                default
                  .replaceAll("\r\n", "\n")
                  .replaceAll("\\\\r\\\\n", "\n")
                  .replaceAll("\\\\t", "\t")
              )
            )
        }
    } |
    simpleIdentifier ^^ {
      case identifier =>
        identifier.str match {
          // none means no value, so it is skipped when several fields are joined.
          case "none" =>
            ParameterValue(
              value = None
            )
          case default =>
            ParameterValue(
              value = Some(default)
            )
        }
    } |
    identifier ^^ {
      case key =>
        ParameterValue(
          value = Some(key.stringValue())
        )
    } |
    realNumber ^^ {
      case number =>
        ParameterValue(
          value = Some(number.value)
        )
    }
  }

  lazy val identifier: PackratParser[KeyInfo] = positioned {
      identifierWithColon ^^ { case name =>
        ComplexKeyInfo(
          parentKey = name.parentKey,
          childKey = name.childKey
        )
      } |
      simpleIdentifier ^^ { case name => SimpleKeyInfo(name.str) }  |
      textValue ^^ { case value =>
        // a leading '!' on a plain name marks a negated key
        if(value.value.matches("![a-zA-Z0-9_]+"))
          // !debug gives NegatedKeyInfo(debug), while !a-b fails the pattern and stays a
          // SimpleKeyInfo with the ! kept.
          NegatedKeyInfo(value.value.substring(1))
        else
          SimpleKeyInfo(value.value)
      }
  }

  lazy val simpleIdentifier: PackratParser[IDENTIFIER] =
    positioned {
      // Matches only an IDENTIFIER token and fails on anything else, so the caller's next
      // alternative is tried. The parsers below work the same way for their own token kinds.
      accept("identifier", { case id @ IDENTIFIER(name) =>
        if(debug) {
          logger.info(s"PARSE: property name is $id")
        }
        id
      })
    }

  lazy val identifierWithColon: PackratParser[IDENTIFIER_WITH_COLON] =
    positioned {
      accept("identifierWithColon", {
        case id @ IDENTIFIER_WITH_COLON(name, property) =>
          if(debug) {
            logger.info(s"PARSE: property name is $id")
          }
          id
      })
    }

  lazy val number: PackratParser[NUMBER] = positioned {
    accept("number", {
      case num @ NUMBER(name) =>
        if(debug) {
          logger.info(s"PARSE: property name is $num")
        }
        num
    })
  }

  lazy val realNumber: PackratParser[REAL_NUMBER] = positioned {
    accept("realNumber", {
      case num @ REAL_NUMBER(name) =>
        if (debug) {
          logger.info(s"PARSE: property name is $num")
        }
        num
    })
  }

  lazy val textValue: PackratParser[TEXT_VALUE] = positioned {
    accept("textValue", {
      case textValue @ TEXT_VALUE(value) =>
        if (debug) {
          logger.info(s"PARSE: property name is $textValue")
        }
        textValue
    })
  }

  /**
   * The reader is immutable: rest returns a new reader on the tail, so the packrat reader can go
   * back to earlier positions.
   */
  class MPFormatTokenReader(tokens: Seq[PsetToken]) extends Reader[PsetToken] {

    if(tokenDebug) {
      logger.info("Tokens\n " + tokens.take(30))
    }

    /**
     * Only called when atEnd is false, since head throws on an empty list.
     */
    override def first: PsetToken = tokens.head

    override def atEnd: Boolean = tokens.isEmpty

    override def pos: Position = tokens.headOption.map(_.pos).getOrElse(NoPosition)

    override def rest: Reader[PsetToken] = new MPFormatTokenReader(tokens.tail)
  }

}
