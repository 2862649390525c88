/*
 * Groups an output variable with statements and a final expression, and gathers variable terms and
 * function calls across them.
 */
package io.prophecy.abinitio.xfr.ast

case class OutAssignCustomExpressionBlock(theVariable: SimpleVariableCustomTerm,
                                    statements: Seq[CustomStatement],
                                    theExpression: CustomExpression) extends CustomExpression {
  /**
   * The output variable comes first, then the expression's terms, then each statement's in order;
   * duplicates are kept.
   */
  override def collectTerms(): List[VariableCustomTerm] =  theVariable :: (theExpression.collectTerms() ++ statements.flatMap(_.collectTerms()))

  override def collectFunctions(): List[FunctionCustomExpression] =
    theExpression.collectFunctions() ++ statements.flatMap(_.collectFunctions())
}
