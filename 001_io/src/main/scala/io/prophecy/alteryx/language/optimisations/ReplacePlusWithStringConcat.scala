/*
 * Turns a binary + into a concat call when either operand looks string-like, as judged by a
 * recursive check. Other nodes, and + between operands that are not string-like, pass through
 * unchanged.
 */
package io.prophecy.alteryx.language.optimisations
import io.prophecy.abinitio.xfr.ast._

object ReplacePlusWithStringConcat extends Optimize {
  override def visitPre(ast: CustomAST, scope: TraverseScope): CustomAST =
    ???

  override def visitPost(ast: CustomAST, oldId: Int, scope: TraverseScope): CustomAST =
    ast match {
      // "+" on string operands becomes "concat"
      case BinOpCustomExpression("+", term1, term2)
          if isValidForPlusToConcat(term1) || isValidForPlusToConcat(term2) =>
        FunctionCustomExpression("concat", List(term1, term2))
      case any => any
    }

  /**
   * Nested + nodes count when either of their sides qualifies, so (1 + 'a') + 2 qualifies through
   * the nested case, or through the concat case if the inner node was already rewritten.
   */
  private def isValidForPlusToConcat(customExpression: CustomExpression): Boolean = {
    customExpression match {
      case SimpleCustomExpression(Some(_: StringLiteralCustomTerm), None) => true
      case BinOpCustomExpression(op, term1, term2) if op == "+" =>
        isValidForPlusToConcat(term1) || isValidForPlusToConcat(term2)
      // The name is compared case-sensitively, so only a call named exactly concat counts.
      case FunctionCustomExpression(name, _, _) => name == "concat"
      case TypeCastCustomExpression(_, tpe)     => tpe.isInstanceOf[StringFormat]
      case _                                    => false
    }
  }

  override def doPre: Boolean = false

  override def doPost: Boolean = true
}
