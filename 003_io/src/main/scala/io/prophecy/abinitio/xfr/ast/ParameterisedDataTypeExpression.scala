/*
 * Wraps a data format as an expression node that yields no terms or functions.
 */
package io.prophecy.abinitio.xfr.ast

case class ParameterisedDataTypeExpression(dataType: CustomDataFormat) extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm]                           = Nil
  override def collectFunctions(): List[FunctionCustomExpression] = Nil
}
