/*
 * Holds a vector of optional literals with an optional variable name and array type; only the name
 * is reported as a term.
 */
package io.prophecy.abinitio.xfr.ast

case class VectorCustomExpression(literals: List[Option[LiteralCustomTerm]], name: Option[VariableCustomTerm] = None, arrayType: Option[String] = None) extends CustomExpression {

  /**
   * Literals are not returned here, because the list holds only variable terms; an unnamed vector
   * yields an empty list.
   */
  override def collectTerms(): List[VariableCustomTerm] =
    if (name.isDefined) {
      List(name.get)
    } else {
      List()
    }

  /**
   * Always empty, since a vector holds only literals and no function calls.
   */
  override def collectFunctions(): List[FunctionCustomExpression] = List()
}
