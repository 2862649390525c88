/*
 * Lineage parser for Spark Union nodes. It links each input attribute to the output attribute with
 * the same name. It then queues one parser context per union child, so lineage continues down
 * every branch.
 */
package io.prophecy.libs.lineage

import org.apache.spark.sql.catalyst.plans.logical.Union

object UnionParser extends LogicalPlanParser[Union] with DefaultPlanExists[Union] {

  import LogicalPlanParser._

  override def collectTransformations(
    plan: Union,
    ctx:  LineageParserContext
  ): TransformCollectionResult = {
    // TODO: Should a check be added for length of children
    val outputs = plan.outputSet.map(o => (o.name, o)).toMap
    val trans = plan.inputSet.map { i =>
      // An input whose name has no matching output gets an LTransformation with no output (None).
      LTransformation(
        ctx.getInputsForExpr(i),
        outputs.get(i.name).flatMap(expr => ctx.getOutputForExpr(expr))
      )
    }.toList
    val next = plan.children.map { child =>
      // Narrows the candidate child plans to the first one that contains this child. If none does,
      // the full list is kept.
      ctx.copy(
        plan = child,
        potentialChildrenPlans = ctx.potentialChildrenPlans
          .find(p => isLogicalPlanInLogicalPlan(p, child))
          .map(List(_))
          .getOrElse(ctx.potentialChildrenPlans)
      )
    }.toList
    TransformCollectionResult(trans, next)
  }

  def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[Union] =>
      collectTransformations(ctx.plan.asInstanceOf[Union], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan1, plan2: org.apache.spark.sql.catalyst.plans.logical.Union)
        if plan1 != null => // Look for the exact same union operation
      isPlanPresent(plan1, plan2)
  }

}
