/*
 * Wraps the condition of each if-else node in a boolean cast and leaves both branches as they are.
 * Every other node is returned unchanged.
 */
package io.prophecy.alteryx.language.optimisations

import io.prophecy.abinitio.xfr.ast._

object TypeCastBinOpCustomExpression extends Optimize {
  override def visitPre(ast: CustomAST, scope: TraverseScope): CustomAST = ???

  override def visitPost(ast: CustomAST, oldId: Int, scope: TraverseScope): CustomAST =
    ast match {
      // Only the condition is cast; theIf and theElse keep their own types.
      case IfElseCustomExpression(condition, theIf, theElse) =>
        IfElseCustomExpression(
          TypeCastCustomExpression(BooleanFormat(), condition),
          theIf,
          theElse
        )
      case _ => ast
    }

  override def doPre: Boolean = false

  override def doPost: Boolean = true
}
