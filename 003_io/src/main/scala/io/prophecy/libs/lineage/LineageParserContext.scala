/*
 * Holds one step's lineage context and turns a Catalyst expression into an LTransformation. Inputs
 * resolve to ports through planToPortMap by matching expression ids against each plan's output.
 * The output resolves to destPort only when destPlan produces that id. The transformation text
 * comes from ExpressionUtils, and buildTransformationWithDestination keeps only results that have
 * an output.
 */
package io.prophecy.libs.lineage

import org.apache.spark.sql.catalyst.expressions.{
  Expression,
  NamedExpression,
  WindowExpression
}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

case class LineageParserContext(id: String,
                                plan: LogicalPlan,
                                potentialChildrenPlans: List[LogicalPlan],
                                planToPortMap: Map[LogicalPlan, String],
                                destPort: String,
                                destPlan: LogicalPlan) {

  /**
   * The first map entry whose plan outputs the id wins, so map iteration order decides between
   * several matches.
   */
  def getInputPortForExprId(exprId: Long): Option[String] =
    planToPortMap
      .find(_._1.output.exists(_.exprId.id == exprId))
      .map(_._2)

  def getOutputPortForExprId(exprId: Long): Option[String] =
    if (destPlan.output.exists(_.exprId.id == exprId)) Some(destPort) else None

  def getInputsForExpr(expr: Expression): List[LColumnReference] = {
    expr match {
      case ne: NamedExpression =>
        val exprId = ne.exprId.id
        planToPortMap.find(
          _._1.output.exists(_.exprId.id == ne.exprId.id)
        ) match {
          case Some((_, port)) => List(LColumnReference(port, ne.name, exprId))
          case None =>
            // A leaf that is not found in any input plan is kept with an empty port instead of
            // being dropped.
            if (ne.children == Nil)
              List(LColumnReference("", ne.name, exprId))
            else
              ne.children.flatMap(getInputsForExpr).toList
        }
      // Only the window function is searched for inputs; partition and order expressions are not.
      case we: WindowExpression =>
        getInputsForExpr(we.windowFunction)
      case oe =>
        oe.children.flatMap(getInputsForExpr).toList
    }
  }

  def getOutputForExpr(expr: Expression): Option[LColumnReference] = {
    expr match {
      case ne: NamedExpression =>
        Some(
          LColumnReference(getOutputPortForExprId(ne.exprId.id).getOrElse(""),
                           ne.name,
                           ne.exprId.id)
        )
      case _ => None
    }
  }

  def buildTransformation(expr: Expression): LTransformation = {
    val inputs = getInputsForExpr(expr)
    val transformation = ExpressionUtils.getTransformation(expr)
    val output = getOutputForExpr(expr)
    LTransformation(inputs, output, transformation)
  }

  def buildTransformationWithDestination(
    expr: Expression
  ): Option[LTransformation] = {
    val transformation = buildTransformation(expr)
    if (transformation.destination.isDefined) {
      Some(transformation)
    } else {
      None
    }
  }

}
