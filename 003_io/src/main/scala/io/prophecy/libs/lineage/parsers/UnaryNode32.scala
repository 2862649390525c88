/*
 * Lineage parsers for Spark logical plan nodes used by common table expressions and partition
 * rebalancing, gathered into one list. Each parser exposes a transformations partial function. It
 * matches a LineageParserContext by the runtime type of its plan, casts the plan and hands it to
 * collectTransformations. That result carries the transformations found plus the contexts to visit
 * next. WithCTE queues its main plan and its CTE definitions, while a CTE reference queues
 * nothing, so a definition is reached only through the WithCTE that holds it. planExists matches a
 * (plan, node) pair by the node's type and defers to isPlanPresent.
 */
package io.prophecy.libs.lineage.parsers

import io.prophecy.libs.lineage.LogicalPlanParser.{
  FindLogicalPlanFunction,
  TransformCollectionResult,
  TransformationCollectionFunction
}
import io.prophecy.libs.lineage.{
  DefaultPlanExists,
  LineageParserContext,
  LogicalPlanParser
}
import org.apache.spark.sql.catalyst.plans.logical._

object UnaryNode32 {
  /**
   * Exposes the five parser objects of this file as one list of LogicalPlanParser values with
   * mixed node types.
   */
  val availableParsers: List[LogicalPlanParser[_]] = List(
    CTERelationDefParser,
    RebalancePartitionsParser,
    WithCTEParser,
    UnresolvedWithParser,
    CTERelationRefParser
  )
}
object CTERelationDefParser
    extends DefaultPlanExists[CTERelationDef]
    with DefaultUnaryNodeTransformation[CTERelationDef] {

  def transformations: TransformationCollectionFunction = {
    // The guard leaves the partial function undefined for any other plan type, so isDefinedAt is
    // false there and the asInstanceOf cast on the next line cannot throw.
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[CTERelationDef] =>
      collectTransformations(ctx.plan.asInstanceOf[CTERelationDef], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    // Only the second element's type is checked; the first element may be any LogicalPlan.
    case (plan: LogicalPlan, ctx: CTERelationDef) =>
      isPlanPresent(plan, ctx)
  }
}
object RebalancePartitionsParser
    extends DefaultPlanExists[RebalancePartitions]
    with DefaultUnaryNodeTransformation[RebalancePartitions] {

  def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[RebalancePartitions] =>
      collectTransformations(ctx.plan.asInstanceOf[RebalancePartitions], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, ctx: RebalancePartitions) =>
      isPlanPresent(plan, ctx)
  }
}

object WithCTEParser
    extends LogicalPlanParser[WithCTE]
    with DefaultPlanExists[WithCTE] {

  def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[WithCTE] =>
      collectTransformations(ctx.plan.asInstanceOf[WithCTE], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, ctx: WithCTE) =>
      isPlanPresent(plan, ctx)
  }

  // The main plan and each CTE definition are parsed next with the same context
  override def collectTransformations(
    plan: WithCTE,
    ctx:  LineageParserContext
  ): TransformCollectionResult = {
    // Adds no transformations of its own. The main query plan is always queued next, followed by
    // any CTE definitions.
    TransformCollectionResult(
      trans = List.empty,
      nextCtx = (plan.plan +: plan.cteDefs).map(p => ctx.copy(plan = p)).toList
    )
  }
}

/**
 * Like CTERelationDefParser and RebalancePartitionsParser, it takes collectTransformations from
 * DefaultUnaryNodeTransformation rather than overriding it.
 */
object UnresolvedWithParser
    extends LogicalPlanParser[UnresolvedWith]
    with DefaultPlanExists[UnresolvedWith]
    with DefaultUnaryNodeTransformation[UnresolvedWith] {

  def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[UnresolvedWith] =>
      collectTransformations(ctx.plan.asInstanceOf[UnresolvedWith], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, ctx: UnresolvedWith) =>
      isPlanPresent(plan, ctx)
  }
}

object CTERelationRefParser
    extends LogicalPlanParser[CTERelationRef]
    with DefaultPlanExists[CTERelationRef] {

  def transformations: TransformationCollectionFunction = {
    case ctx: LineageParserContext if ctx.plan.isInstanceOf[CTERelationRef] =>
      collectTransformations(ctx.plan.asInstanceOf[CTERelationRef], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, ctx: CTERelationRef) =>
      isPlanPresent(plan, ctx)
  }

  override def collectTransformations(
    plan: CTERelationRef,
    ctx:  LineageParserContext
  ): TransformCollectionResult = {
    // Empty transformations and an empty next-context list make the walk stop at this node.
    TransformCollectionResult(List.empty, List.empty)
  }
}
