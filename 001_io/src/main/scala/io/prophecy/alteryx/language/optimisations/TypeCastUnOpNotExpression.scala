/*
 * Wraps the operand of a negation node in a boolean cast, so the negation always acts on a
 * boolean.
 */
package io.prophecy.alteryx.language.optimisations

import io.prophecy.abinitio.xfr.ast._

object TypeCastUnOpNotExpression extends Optimize {
  override def visitPre(ast: CustomAST, scope: TraverseScope): CustomAST = ???

  override def visitPost(ast: CustomAST, oldId: Int, scope: TraverseScope): CustomAST =
    ast match {
      case UnOpCustomExpression(op, term1) =>
        // "!", "not" and "NOT" all qualify. Other unary operators such as "-" keep their operand
        // uncast.
        if (op.equalsIgnoreCase("!") || op.equalsIgnoreCase("not")) {
          // The operator keeps its original spelling; only the operand changes.
          UnOpCustomExpression(
            op,
            TypeCastCustomExpression(BooleanFormat(), term1)
          )
        } else {
          ast
        }
      case _ => ast
    }

  override def doPre: Boolean = false

  override def doPost: Boolean = true
}
