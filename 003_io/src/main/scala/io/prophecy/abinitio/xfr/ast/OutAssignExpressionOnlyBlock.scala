/*
 * Expression node pairing an assigned variable with a main expression and a sequence of further
 * expressions.
 */
package io.prophecy.abinitio.xfr.ast

case class OutAssignExpressionOnlyBlock(
                                         theVariable: SimpleVariableCustomTerm,
                                         expressions: Seq[CustomExpression],
                                         theExpression: CustomExpression
                                       ) extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] =
    // Since + binds tighter than ::, the variable is prepended to the concatenated lists:
    // variable, then the main expression's terms, then each further expression's terms in order,
    // with duplicates kept.
    theVariable :: theExpression.collectTerms() ++ expressions.flatMap(_.collectTerms())
  override def collectFunctions(): List[FunctionCustomExpression] =
    theExpression.collectFunctions() ++ expressions.flatMap(_.collectFunctions())
}
