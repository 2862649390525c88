/*
 * Registers lineage parsers for Spark's Tail plan node. UnaryNode3 lists CollectMetricsParser and
 * TailParser. TailParser accepts a context or plan only when it is a Tail, and passes it to the
 * inherited collectTransformations and isPlanPresent.
 */
package io.prophecy.libs.lineage.parsers

import io.prophecy.libs.lineage.{DefaultPlanExists, LineageParserContext, LogicalPlanParser}
import io.prophecy.libs.lineage.LogicalPlanParser.{FindLogicalPlanFunction, TransformationCollectionFunction}
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, Tail}

object UnaryNode3{

  val availableParsers: List[LogicalPlanParser[_]] = List(
    CollectMetricsParser,
    TailParser
  )
}

object TailParser extends LogicalPlanParser[Tail]
  with DefaultPlanExists[Tail]
  with DefaultUnaryNodeTransformation[Tail] {

  def transformations: TransformationCollectionFunction = {
    // The guard leaves the partial function undefined for non-Tail plans, so the cast below runs
    // only on a Tail.
    case (ctx: LineageParserContext) if ctx.plan.isInstanceOf[Tail] =>
      collectTransformations(ctx.plan.asInstanceOf[Tail], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    // A null or non-Tail plan2 fails the guard, so no match is attempted for it.
    case (plan1: LogicalPlan, plan2) if plan2 != null && plan2.isInstanceOf[Tail] =>
      isPlanPresent(plan1, plan2.asInstanceOf[Tail])
  }
}
