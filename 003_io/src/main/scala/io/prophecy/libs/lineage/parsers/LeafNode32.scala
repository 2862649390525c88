/*
 * Lineage parsers for two Spark leaf plan types, CommandResult and UnresolvedView, gathered into
 * one list. Each parser pairs two partial functions that match only when the relevant plan has its
 * own type and hand the work to the helpers it inherits.
 */
package io.prophecy.libs.lineage.parsers

import io.prophecy.libs.lineage.{LineageParserContext, LogicalPlanParser}
import io.prophecy.libs.lineage.LogicalPlanParser.{FindLogicalPlanFunction, TransformationCollectionFunction}
import org.apache.spark.sql.catalyst.analysis.UnresolvedView
import org.apache.spark.sql.catalyst.plans.logical.{CommandResult, LogicalPlan}

object LeafNode32 {
  /**
   * Both parsers are listed here; a parser left out of this list is never offered for its plan
   * type.
   */
  val availableParsers: List[LogicalPlanParser[_]] = List(
    CommandResultParser,
    UnresolvedViewParser
  )
}

object CommandResultParser extends DefaultLeafNodeParser[CommandResult] {
  def transformations: TransformationCollectionFunction = {
    // Other contexts fall outside this partial function, so its caller can check isDefinedAt
    // first.
    case ctx @ LineageParserContext(_, plan: CommandResult, _, _, _, _) =>
      collectTransformations(plan, ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    // Only the second element of the tuple is type-checked; the first may be any LogicalPlan.
    case (plan1: LogicalPlan, plan2: CommandResult) => isPlanPresent(plan1, plan2)
  }
}

object UnresolvedViewParser extends DefaultLeafNodeParser[UnresolvedView] {
  override def transformations: TransformationCollectionFunction = {
    case ctx @ LineageParserContext(_, plan: UnresolvedView, _, _, _, _) =>
      collectTransformations(plan, ctx)
  }
  override def planExists: FindLogicalPlanFunction = {
    case (plan1: LogicalPlan, plan2: UnresolvedView) => isPlanPresent(plan1, plan2)
  }
}
