/*
 * Field access on a UDF row argument, with an optional field format and a last-argument flag:
 * collection ignores both and returns only factor's terms and functions.
 */
package io.prophecy.abinitio.xfr.ast

case class UDFArgRowLookupCustomExpression(factor: CustomExpression, field: String, fieldType: Option[CustomDataFormat] = None,
                                           isLastArg: Boolean = false)
    extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] = factor.collectTerms()

  override def collectFunctions(): List[FunctionCustomExpression] = factor.collectFunctions()
}
