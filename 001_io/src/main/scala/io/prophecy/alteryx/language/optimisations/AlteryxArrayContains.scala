/*
 * Rewrites array_contains calls during the pre-order visit so the candidates after the first
 * argument are gathered into an array and the searched value moves to second place. Other nodes
 * pass through unchanged.
 */
package io.prophecy.alteryx.language.optimisations

import io.prophecy.abinitio.xfr.ast.{CustomAST, FunctionCustomExpression, LiteralCustomTerm, SimpleCustomExpression, TypeCastCustomExpression}

object AlteryxArrayContains extends Optimize {
  override def visitPre(ast: CustomAST, scope: TraverseScope): CustomAST = ast match {
    case f @ FunctionCustomExpression("array_contains", _, args) if args.length >= 2 =>
      // When all candidates are literals, cast the searched value to the literal's format
      if (args.tail.forall {
        case simple: SimpleCustomExpression =>
          simple.lit.isDefined
        case _ => false
      }) {
        FunctionCustomExpression(
          "array_contains",
          Seq(
            FunctionCustomExpression("array", arguments = args.tail),
            TypeCastCustomExpression(getLiteralFormat(args.last.asInstanceOf[SimpleCustomExpression].lit.get.asInstanceOf[LiteralCustomTerm]), args.head)
          )
        )
      } else {
        FunctionCustomExpression(
          "array_contains",
          Seq(
            FunctionCustomExpression("array", arguments = args.tail),
            args.head
          )
        )
      }
    case other => other
  }

  override def visitPost(ast: CustomAST, oldId: Int, scope: TraverseScope): CustomAST = ???

  override def doPre: Boolean = true

  override def doPost: Boolean = false
}
