/*
 * Rewrites function-call nodes in an expression tree into other node shapes. A "!" call becomes a
 * unary not. A "null" call becomes a null literal. A Replace whose target is null becomes an
 * isnull conditional. The two distinct-count names become count_distinct with an extra 0 argument.
 * Any other node is returned unchanged.
 */
package io.prophecy.alteryx.language.optimisations
import io.prophecy.abinitio.xfr.ast.{CustomAST, FunctionCustomExpression, IfElseCustomExpression, IntLiteralCustomTerm, NullLiteralCustomTerm, SimpleCustomExpression, UnOpCustomExpression}

object HandleMiscFunctionReplacements extends Optimize {
  override def visitPre(ast: CustomAST, scope: TraverseScope): CustomAST = ???

  override def visitPost(ast: CustomAST, oldId: Int, scope: TraverseScope): CustomAST =
    ast match {
      // "!" function conversion
      case fce: FunctionCustomExpression if fce.name.equalsIgnoreCase("!") =>
        // Only the first argument becomes the operand; any further arguments are dropped.
        UnOpCustomExpression("!", fce.arguments.head)

      // "null" function conversion
      case fce: FunctionCustomExpression if fce.name.equalsIgnoreCase("null") =>
        SimpleCustomExpression(Some(NullLiteralCustomTerm()), None)

      // "Replace" with a null target becomes a null check
      case FunctionCustomExpression("Replace", _, List(base, FunctionCustomExpression("Null", _, List()), repl)) =>
        IfElseCustomExpression(
          FunctionCustomExpression("isnull", List(base)),
          repl,
          base
        )

      // Gives the same rewrite when the target is already a bare null literal, such as one
      // produced by the "null" case.
      case FunctionCustomExpression("Replace", _, List(base, SimpleCustomExpression(Some(_: NullLiteralCustomTerm), None), repl)) =>
        IfElseCustomExpression(
          FunctionCustomExpression("isnull", List(base)),
          repl,
          base
        )

      case fce: FunctionCustomExpression if fce.name.equalsIgnoreCase("countdistinct") =>
        // For example, countdistinct(a) becomes count_distinct(a, 0).
        FunctionCustomExpression("count_distinct", fce.arguments.toList ++ List(SimpleCustomExpression(Some(IntLiteralCustomTerm(0)), None)))

      case fce: FunctionCustomExpression if fce.name.equalsIgnoreCase("CountDistinctNonNull") =>
        FunctionCustomExpression("count_distinct", fce.arguments.toList ++ List(SimpleCustomExpression(Some(IntLiteralCustomTerm(0)), None)))

      case _ => ast

    }

  /**
   * The rewrites run only in the post pass.
   */
  override def doPre = false

  override def doPost = true
}
