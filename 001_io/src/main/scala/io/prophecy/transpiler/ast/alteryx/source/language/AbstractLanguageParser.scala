/*
 * Base parser-combinator class, regex and packrat, that skips spaces, tabs, carriage returns, form
 * feeds and newlines between tokens.
 */
package io.prophecy.transpiler.ast.alteryx.source.language

import org.slf4j.LoggerFactory

import scala.util.parsing.combinator.{PackratParsers, RegexParsers}

class AbstractLanguageParser extends RegexParsers with PackratParsers {

  private lazy val LOGGER = LoggerFactory.getLogger(getClass)

  override def skipWhitespace: Boolean = true

  override val whiteSpace = "[ \\t\\r\\f\\n]+".r
}
