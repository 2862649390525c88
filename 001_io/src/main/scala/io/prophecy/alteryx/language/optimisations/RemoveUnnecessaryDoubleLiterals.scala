/*
 * Replaces double literals that have no fractional part with integer literals, whether the term is
 * bare or wrapped in a simple expression whose second field is None. For example, 3.0 becomes 3,
 * while 2.5 is left as it is.
 */
package io.prophecy.alteryx.language.optimisations
import io.prophecy.abinitio.xfr.ast._

object RemoveUnnecessaryDoubleLiterals extends Optimize {
  override def visitPre(ast: CustomAST, scope: TraverseScope): CustomAST =
    ???

  override def visitPost(ast: CustomAST, oldId: Int, scope: TraverseScope): CustomAST =
    ast match {
      // whole-number doubles become int literals
      case SimpleCustomExpression(Some(DoubleLiteralCustomTerm(value)), None) if value.toInt == value =>
        SimpleCustomExpression(Some(IntLiteralCustomTerm(value.toInt)))
      case DoubleLiteralCustomTerm(value) if value.toInt == value =>
        IntLiteralCustomTerm(value.toInt)
      case any => any
    }

  override def doPre: Boolean = false

  override def doPost: Boolean = true
}
