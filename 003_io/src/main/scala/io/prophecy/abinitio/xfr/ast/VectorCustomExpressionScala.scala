/*
 * A vector of optional literals whose only reported term is its optional name; it reports no
 * functions.
 */
package io.prophecy.abinitio.xfr.ast

case class VectorCustomExpressionScala(literals: List[Option[LiteralCustomTerm]],
                                       name: Option[VariableCustomTerm] = None)
    extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] =
    // Literals are never reported as terms, so a missing name gives an empty list.
    if (name.isDefined)
      name.get :: List()
    else
      List()

  override def collectFunctions(): List[FunctionCustomExpression] = List()
}
