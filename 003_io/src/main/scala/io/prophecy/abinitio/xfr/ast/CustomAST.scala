/*
 * Three expression nodes that build their term and function lists by joining their children's
 * lists, left child first, so results keep operand order and keep duplicates.
 */
package io.prophecy.abinitio.xfr.ast

/**
 * The factor's results come before those of the call.
 */
case class FunctionOnObjectExpression(factor: CustomExpression, call: FunctionCustomExpression)
    extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] =
    factor.collectTerms() ++ call.collectTerms()
  override def collectFunctions(): List[FunctionCustomExpression] =
    factor.collectFunctions() ++ call.collectFunctions()
}

/**
 * Only expr is searched; datatype and byteOffset add nothing to either list.
 */
case class ReinterpretAsCustomExpression(datatype: CustomDataFormat, expr: CustomExpression, byteOffset: Int = 0)
    extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] =
    expr.collectTerms()
  override def collectFunctions(): List[FunctionCustomExpression] =
    expr.collectFunctions()
}

/**
 * The op string is never inspected, so every operator collects the same way.
 */
case class BinOpCustomExpression(op: String, term1: CustomExpression, term2: CustomExpression) extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] =
    term1.collectTerms() ++ term2.collectTerms()
  override def collectFunctions(): List[FunctionCustomExpression] =
    term1.collectFunctions() ++ term2.collectFunctions()
}
