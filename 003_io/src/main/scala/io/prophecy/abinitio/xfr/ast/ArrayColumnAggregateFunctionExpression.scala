/*
 * AST node for aggregating an array column: an input, a merge and an initial expression, plus
 * accumulator and loop variable names, whose collectors concatenate results from the three
 * sub-expressions.
 */
package io.prophecy.abinitio.xfr.ast

case class ArrayColumnAggregateFunctionExpression(inputExpr: CustomExpression,
                                                  mergeExpr: CustomExpression,
                                                  initialExpression: CustomExpression,
                                                  accumulateVariableName: String,
                                                  loopVarName: String)
    extends CustomExpression {
  /**
   * Order is input, merge, then initial, with duplicates kept; the two name strings contribute no
   * terms.
   */
  override def collectTerms(): List[VariableCustomTerm] =
    inputExpr.collectTerms() ++ mergeExpr.collectTerms() ++ initialExpression.collectTerms()

  override def collectFunctions(): List[FunctionCustomExpression] =
    inputExpr.collectFunctions() ++ mergeExpr.collectFunctions() ++ initialExpression.collectFunctions()
}
