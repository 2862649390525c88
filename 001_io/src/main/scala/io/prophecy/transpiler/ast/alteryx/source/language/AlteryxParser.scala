/*
 * Parses Alteryx expression text into CustomExpression trees, requiring the whole input to match
 * and falling back to a raw variable term when parsing fails.
 */
package io.prophecy.transpiler.ast.alteryx.source.language

import com.typesafe.scalalogging.LazyLogging
import io.prophecy.abinitio.xfr.ast.{CustomExpression, SimpleCustomExpression, SimpleVariableCustomTerm}

object AlteryxParser extends AbstractLanguageParser with ExpressionParser with LazyLogging {

  def parseFullString[T](input: String, packratParser: PackratParser[T]): ParseResult[T] = {
    val packratReader = new PackratReader(new scala.util.parsing.input.CharSequenceReader(input))
    // Wrapping in phrase turns a partial match into a failure, so leftover unparsed text yields no
    // result.
    parse(phrase(packratParser), packratReader)
  }

  def parseExpression(input: String): CustomExpression = {
    val parseResult = parseFullString(input, expression)
    // Empty input fails without logging.
    if (input.nonEmpty && parseResult.isEmpty) logger.info(s"could not parse expression for alteryx :: ${input}, result: ${parseResult.toString()}")
    // Unparseable input is kept verbatim as a plain variable term
    parseResult.getOrElse(SimpleCustomExpression(None, Some(SimpleVariableCustomTerm(input))))
  }

}
