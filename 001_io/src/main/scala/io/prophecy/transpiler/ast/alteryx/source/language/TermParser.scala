/*
 * Defines the leaf grammar of the expression language: numeric, string and null literals, column
 * references and `${...}` config variables, each turned into a custom term node. `term` ties them
 * together. It tries a bracketed column first, then the longer of the two dotted-variable forms,
 * then config variables and literals in a fixed order. Every identifier parser rejects reserved
 * keywords case-insensitively, so the enclosing grammar still sees those words as keywords. Column
 * names holding a dot, or made only of digits, are wrapped in backticks unless they already
 * contain one.
 */
package io.prophecy.transpiler.ast.alteryx.source.language

import io.prophecy.abinitio.xfr.ast._

import scala.util.Try

trait TermParser extends AbstractLanguageParser {

  /**
   * Compared case-insensitively by each identifier parser below; a match makes that parser fail
   * instead of yielding a variable.
   */
  val reservedKeywords: List[String] =
    List("IF", "AND", "OR", "IIF", "THEN", "ELSE", "ELSEIF", "NOT", "NULL")

  lazy val positiveNumericLiteral: PackratParser[LiteralCustomTerm] =
    """(\d*\.\d+|\d+)""".r ^^ { x =>
      // "42" becomes an int, while "3.5" fails toInt and becomes a double. So does an integer too
      // large for Int, such as "9999999999".
      Try(x.toInt) match {
        case scala.util.Success(_) => IntLiteralCustomTerm(x.toInt)
        case scala.util.Failure(_) => DoubleLiteralCustomTerm(x.toDouble)
      }
    }

  /**
   * The sign must touch the digits, as in "-7" or "-2.5"; a form such as "-.5" is not accepted
   * here.
   */
  lazy val negativeNumericLiteral: PackratParser[LiteralCustomTerm] =
    """-\d+(\.\d+)?""".r ^^ { x =>
      Try(x.toInt) match {
        case scala.util.Success(_) => IntLiteralCustomTerm(x.toInt)
        case scala.util.Failure(_) => DoubleLiteralCustomTerm(x.toDouble)
      }
    }

  /**
   * Tried before nullLiteral in `term`, so "NULL()" is consumed whole rather than leaving "()"
   * unparsed.
   */
  lazy val nullFunction: PackratParser[NullLiteralCustomTerm] =
    """(?i)NULL\(\)""".r ^^ (_ => NullLiteralCustomTerm())

  lazy val nullLiteral: PackratParser[NullLiteralCustomTerm] =
    """(?i)NULL""".r ^^ (_ => NullLiteralCustomTerm())

  lazy val numericLiteral: PackratParser[LiteralCustomTerm] =
    positiveNumericLiteral | negativeNumericLiteral

  /**
   * The quotes are stripped from the result; the body cannot contain the quote character, so there
   * is no escaping.
   */
  lazy val stringLiteral: PackratParser[StringLiteralCustomTerm] =
    "\'[^\']*\'".r ^^ (s => StringLiteralCustomTerm(s.tail.dropRight(1)))

  lazy val stringLiteralDoubleQuotes: PackratParser[StringLiteralCustomTerm] =
    "\"[^\"]*\"".r ^^ (s => StringLiteralCustomTerm(s.tail.dropRight(1)))

  lazy val simpleIdentifier: PackratParser[String] =
    "[a-zA-Z_]\\w*".r >> { s =>
      if (!(reservedKeywords.map(_.toLowerCase) contains s.toLowerCase))
        success(s)
      else
        failure("Reserved keyword found")
    }

  lazy val colNameWithWhiteSpace: PackratParser[SimpleVariableCustomTerm] =
    "[^\\]}]*".r >> { s =>
      if (!(reservedKeywords.map(_.toLowerCase) contains s.toLowerCase))
        success(s)
      else
        failure("Reserved keyword found")
    } ^^ { identifierName =>
        // For example, "a.b" gives "`a.b`" and "123" gives "`123`". "Order Id" stays as is, and a
        // name already holding a backtick passes through unchanged.
        if (identifierName contains ("`")) {
          SimpleVariableCustomTerm(identifierName)
        }
        else if (identifierName contains (".")) {
          SimpleVariableCustomTerm("`" + identifierName + "`")
        } else if (!identifierName.forall(_.isDigit)) {
          SimpleVariableCustomTerm(identifierName)
        } else {
          SimpleVariableCustomTerm("`" + identifierName + "`")
        }
    }

  /**
   * Only decides whether a namespaced column needs backticks in the two dotted-variable parsers.
   */
  def columnNameHasWhiteSpace(name: String): Boolean = {
    name.contains(" ") || name.contains("\n") || name.contains("\t")
  }

  def sanitiseColumnNameForNewLines(name: String): String = {
    name.replaceAll("\n", " ")
  }

  lazy val colNameWithColon: PackratParser[String] =
    "[" ~> colNameWithWhiteSpace <~ "]" ^^ (x => x.name)

  lazy val simpleIdentifierColumn: PackratParser[SimpleVariableCustomTerm] =
    """\[[^\]]*\]""".r >> { s =>
      // The check sees the text with its brackets, e.g. "[NULL]", which never equals a keyword, so
      // a bracketed keyword is accepted as a column.
      if (!(reservedKeywords.map(_.toLowerCase) contains s.toLowerCase))
        success(s.substring(1, s.length - 1))
      else
        failure("Reserved keyword found")
    } ^^ { identifierName =>
      if (identifierName contains ("`")) {
        SimpleVariableCustomTerm(identifierName)
      }
      else if (identifierName contains (".")) {
        SimpleVariableCustomTerm("`" + identifierName + "`")
      } else if (!identifierName.forall(_.isDigit)) {
        SimpleVariableCustomTerm(identifierName)
      } else {
        SimpleVariableCustomTerm("`" + identifierName + "`")
      }
    }

  lazy val simpleVariable: PackratParser[SimpleVariableCustomTerm] = positioned {
    // The middle segment may be a bracketed name with spaces, as in "t.[Order Id]"; a third
    // segment must be a plain identifier.
    simpleIdentifier ~ opt("." ~> (colNameWithColon | simpleIdentifier)) ~ opt("." ~> simpleIdentifier) ^^ {
      case identifierName ~ None ~ None =>
        SimpleVariableCustomTerm(
          identifierName
        )
      case namespace ~ Some(identifierName) ~ None =>
        // "t.[Order Id]" becomes "t.`Order Id`", while "t.amount" stays "t.amount".
        if (!columnNameHasWhiteSpace(identifierName) || identifierName.contains("`")) {
          SimpleVariableCustomTerm(
            namespace + "." + identifierName
          )
        } else {
          SimpleVariableCustomTerm(
            namespace + "." + "`" + identifierName + "`"
          )
        }
      case namespace ~ Some(identifierName1) ~ Some(identifierName2) =>
        SimpleVariableCustomTerm(
          namespace + "." + identifierName1 + "." + identifierName2
        )
      case _ => ???
    }
  }

  lazy val configVariable: PackratParser[GlobalVariableCustomTerm] = positioned {
    "${" ~> colNameWithWhiteSpace <~ "}" ^^ { confVarName =>
      GlobalVariableCustomTerm(
        confVarName.name
      )
    }
  }

  lazy val simpleVariableWithWhiteSpace: PackratParser[SimpleVariableCustomTerm] = positioned {
    // Unlike simpleVariable, both segments after the namespace must be bracketed.
    simpleIdentifier ~ opt("." ~> simpleIdentifierColumn) ~ opt(
      "." ~> simpleIdentifierColumn
    ) ^^ {
      case identifierName ~ None ~ None =>
        SimpleVariableCustomTerm(
          identifierName
        )
      case namespace ~ Some(identifierName) ~ None =>
        if (!columnNameHasWhiteSpace(identifierName.name) || identifierName.name.contains("`")) {
          SimpleVariableCustomTerm(
            namespace + "." + identifierName.name
          )
        } else {
          SimpleVariableCustomTerm(
            namespace + "." + "`" + identifierName.name + "`"
          )
        }
      // With two segments both are backticked regardless of content, e.g. "a.[b].[c]" becomes
      // "a.`b`.`c`".
      case namespace ~ Some(identifierName1) ~ Some(identifierName2) =>
        SimpleVariableCustomTerm(
          namespace + ".`" + identifierName1.name + "`.`" + identifierName2.name + "`"
        )
      case _ => ???
    }
  }

  /**
   * The `|||` operator keeps whichever dotted form consumes more input. Each variable result then
   * has its newlines replaced by spaces. The later alternatives pass through unchanged.
   */
  lazy val term: PackratParser[CustomTerm] =
    (simpleIdentifierColumn |
      (simpleVariableWithWhiteSpace |||
      simpleVariable)) ^^ (x => SimpleVariableCustomTerm(sanitiseColumnNameForNewLines(x.name))) |
      configVariable |
      numericLiteral |
      nullFunction |
      nullLiteral |
      stringLiteralDoubleQuotes |
      stringLiteral

}
