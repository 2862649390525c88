/*
 * Holds a literal, a variable name, or neither; only the name counts as a collected term, and it
 * never yields function calls.
 */
package io.prophecy.abinitio.xfr.ast

case class SimpleCustomExpression(lit: Option[LiteralCustomTerm] = None,
                        name: Option[VariableCustomTerm] = None
                       ) extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] =
    if (name.isEmpty) Nil else (name.get :: Nil)

  override def collectFunctions(): List[FunctionCustomExpression] = Nil

  /**
   * The literal wins when both are set; returns null when neither is set.
   */
  def get: CustomTerm = lit.orElse(name).orNull

}
