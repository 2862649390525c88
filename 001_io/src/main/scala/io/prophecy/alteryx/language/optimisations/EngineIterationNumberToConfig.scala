/*
 * Replaces a reference to the backquoted variable `Engine.IterationNumber` with the global
 * variable iteration_number. Every other node is returned as it is.
 */
package io.prophecy.alteryx.language.optimisations
import io.prophecy.abinitio.xfr.ast.{CustomAST, GlobalVariableCustomTerm, SimpleCustomExpression, SimpleVariableCustomTerm}

object EngineIterationNumberToConfig extends Optimize {
  override def visitPre(ast: CustomAST, scope: TraverseScope): CustomAST = ???

  override def visitPost(ast: CustomAST, oldId: Int, scope: TraverseScope): CustomAST =
    ast match {
      // The match needs no literal part, and the name must include the backquotes. Letter case
      // does not matter.
      case SimpleCustomExpression(
          None,
          Some(SimpleVariableCustomTerm(name))
          ) if name.equalsIgnoreCase("`Engine.IterationNumber`") =>
        SimpleCustomExpression(
          lit = None,
          name = Some(GlobalVariableCustomTerm("iteration_number"))
        )

      case _ => ast
    }

  override def doPre: Boolean = false

  override def doPost: Boolean = true
}
