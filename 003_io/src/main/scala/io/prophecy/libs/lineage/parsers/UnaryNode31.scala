/*
 * Adds lineage support for the UnresolvedHaving node. UnResolvedHavingParser accepts only
 * UnresolvedHaving plans and records one transformation that describes the having condition as a
 * filter. It returns a copied context that points at the child plan, so traversal goes on below
 * the node.
 */
package io.prophecy.libs.lineage.parsers

import io.prophecy.libs.lineage.{DefaultPlanExists, LTransformation, LineageParserContext, LogicalPlanParser}
import io.prophecy.libs.lineage.LogicalPlanParser.{FindLogicalPlanFunction, TransformCollectionResult, TransformationCollectionFunction}
import org.apache.spark.sql.catalyst.analysis.UnresolvedHaving
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

object UnaryNode31{

  val availableParsers: List[LogicalPlanParser[_]] = List(
    UnResolvedHavingParser
  )
}

object UnResolvedHavingParser extends LogicalPlanParser[UnresolvedHaving]
  with DefaultPlanExists[UnresolvedHaving] {

  override def transformations: TransformationCollectionFunction = {
    case (ctx: LineageParserContext) if ctx.plan.isInstanceOf[UnresolvedHaving] =>
      collectTransformations(ctx.plan.asInstanceOf[UnresolvedHaving], ctx)
  }

  override def planExists: FindLogicalPlanFunction = {
    case (plan1: LogicalPlan, plan2) if plan2 != null && plan2.isInstanceOf[UnresolvedHaving] =>
      isPlanPresent(plan1, plan2.asInstanceOf[UnresolvedHaving])
  }

  /**
   * Replaces the default collection. The result holds one LTransformation with Nil, None and a
   * text built from the condition's string form: a condition printed as c > 1 gives Filter(c > 1).
   */
  override def collectTransformations(plan: UnresolvedHaving, ctx: LineageParserContext): TransformCollectionResult = {
    val transformations = List(LTransformation(Nil, None, Some(s"Filter(${plan.havingCondition})")))
    // Only the plan field changes in the copy, so the child inherits every other context field.
    val newContext = List(ctx.copy(plan = plan.child))
    TransformCollectionResult(transformations, newContext)
  }
}
