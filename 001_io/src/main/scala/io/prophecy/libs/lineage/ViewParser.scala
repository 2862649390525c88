/*
 * Lineage parser for Spark View nodes. It records no transformations itself and hands an otherwise
 * unchanged context on to the view's child plan.
 */
package io.prophecy.libs.lineage

import org.apache.spark.sql.catalyst.plans.logical.View

object ViewParser extends LogicalPlanParser[View] with DefaultPlanExists[View] {

  import LogicalPlanParser._
  override def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[View] =>
      collectTransformations(ctx.plan.asInstanceOf[View], ctx)
  }

  override def planExists: FindLogicalPlanFunction = {
    case (plan1, plan2: org.apache.spark.sql.catalyst.plans.logical.View) if plan1 != null =>
      isPlanPresent(plan1, plan2)
  }

  override def collectTransformations(
    plan: View,
    ctx:  LineageParserContext
  ): TransformCollectionResult = {
    // Nothing is recorded at the view node; lineage comes from the child.
    val trans = List.empty
    // Unlike UnionParser, potentialChildrenPlans is carried over unchanged; only the plan moves
    // down.
    val next = List(
      ctx.copy(
        plan = plan.child
      )
    )
    TransformCollectionResult(trans, next)
  }
}
