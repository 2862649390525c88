/*
 * Before a node's children are visited, bare variable names (those without a dot) are trimmed and
 * prefixed with "in.", both inside a simple expression and as a standalone term.
 */
package io.prophecy.alteryx.language.optimisations
import io.prophecy.abinitio.xfr.ast.{CustomAST, SimpleCustomExpression, SimpleVariableCustomTerm}

object HandleSimpleVariableCustomTerm extends Optimize {
  override def visitPre(ast: CustomAST, scope: TraverseScope): CustomAST =
    ast match {
      // Important. Add `.trim` in both places.
      case expr @ SimpleCustomExpression(_, Some(term: SimpleVariableCustomTerm)) if !term.name.contains(".") =>
        // For example, " price " becomes in.price, while a name already holding a dot is left
        // unchanged.
        expr.copy(name = Some(SimpleVariableCustomTerm(s"in.${term.name.trim}")))

      case term @ SimpleVariableCustomTerm(n) if !n.contains(".") =>
        term.copy(s"in.${n.trim}")

      case _ => ast
    }

  override def visitPost(ast: CustomAST, oldId: Int, scope: TraverseScope): CustomAST = ???

  /**
   * The rewrites run only in the pre pass.
   */
  override def doPre = true

  override def doPost = false
}
