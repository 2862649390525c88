/*
 * A vector initialisation node holding an element type name and an optional fixed or variable
 * length; it reports nothing.
 */
package io.prophecy.abinitio.xfr.ast

case class VectorInitializationExpression(theType: String,
                                          length: Option[Int] = None,
                                          lenVariable: Option[String] = None)
    extends CustomExpression {
  /**
   * lenVariable is a plain String, not a VariableCustomTerm, so it never appears among the
   * collected terms.
   */
  override def collectTerms(): List[VariableCustomTerm] = List()

  override def collectFunctions(): List[FunctionCustomExpression] = List()
}
