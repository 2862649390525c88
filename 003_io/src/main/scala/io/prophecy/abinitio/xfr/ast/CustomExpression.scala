/*
 * Interface for expression nodes, which report the variable terms and function calls they contain.
 */
package io.prophecy.abinitio.xfr.ast

trait CustomExpression extends CustomAST {
  def collectTerms(): List[VariableCustomTerm]
  def collectFunctions(): List[FunctionCustomExpression]
}
