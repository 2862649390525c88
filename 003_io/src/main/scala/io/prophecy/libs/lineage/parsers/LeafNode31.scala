/*
 * Supplies lineage parsers for five kinds of Spark logical plan leaf node: the streaming in-memory
 * plan and four unresolved catalog references (table, table-or-view, function name, namespace).
 * Each parser object offers two partial functions that match only its own node type. They pass the
 * matched node to the shared helpers collectTransformations and isPlanPresent. availableParsers
 * gathers the five objects so a caller can use them as one group.
 */
package io.prophecy.libs.lineage.parsers

import io.prophecy.libs.lineage.{LineageParserContext, LogicalPlanParser}
import io.prophecy.libs.lineage.LogicalPlanParser.{FindLogicalPlanFunction, TransformationCollectionFunction}
import org.apache.spark.sql.catalyst.analysis.{
  UnresolvedFunctionName,
  UnresolvedNamespace,
  UnresolvedTable,
  UnresolvedTableOrView
}
import org.apache.spark.sql.execution.streaming

object LeafNode31 {

  /**
   * Each entry matches a different node class, so at most one parser here accepts a given plan
   * node.
   */
  val availableParsers: List[LogicalPlanParser[_]] =
    List(
      MemoryPlanParser,
      UnresolvedTableParser,
      UnresolvedTableOrViewParser,
      UnresolvedFuncParser,
      UnresolvedNamespaceParser
    )

}

object MemoryPlanParser extends DefaultLeafNodeParser[streaming.sources.MemoryPlan] {

  def transformations: TransformationCollectionFunction = {
    // Only the plan field of the context is checked. A context holding any other plan type leaves
    // the function undefined, so another parser can handle it.
    case ctx @ LineageParserContext(_, plan: streaming.sources.MemoryPlan, _, _, _, _) =>
      collectTransformations(plan, ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    // The guard leaves the function undefined when the tree being searched is null, so
    // isPlanPresent never gets a null root.
    case (logicalPlan, plan: streaming.sources.MemoryPlan) if logicalPlan != null =>
      isPlanPresent(logicalPlan, plan)
  }

}

object UnresolvedTableParser extends DefaultLeafNodeParser[UnresolvedTable] {

  override def transformations: TransformationCollectionFunction = {
    case ctx @ LineageParserContext(_, plan: UnresolvedTable, _, _, _, _) =>
      collectTransformations(plan, ctx)
  }

  override def planExists: FindLogicalPlanFunction = {
    // The search tree comes first in the tuple and the node to look for comes second.
    case (logicalPlan, plan: UnresolvedTable) if logicalPlan != null =>
      isPlanPresent(logicalPlan, plan)
  }

}

object UnresolvedTableOrViewParser extends DefaultLeafNodeParser[UnresolvedTableOrView] {

  override def transformations: TransformationCollectionFunction = {
    case ctx @ LineageParserContext(_, plan: UnresolvedTableOrView, _, _, _, _) =>
      collectTransformations(plan, ctx)
  }

  override def planExists: FindLogicalPlanFunction = {
    case (logicalPlan, plan: UnresolvedTableOrView) if logicalPlan != null =>
      isPlanPresent(logicalPlan, plan)
  }

}

object UnresolvedFuncParser extends DefaultLeafNodeParser[UnresolvedFunctionName] {

  override def transformations: TransformationCollectionFunction = {
    case ctx @ LineageParserContext(_, plan: UnresolvedFunctionName, _, _, _, _) =>
      collectTransformations(plan, ctx)
  }

  override def planExists: FindLogicalPlanFunction = {
    case (logicalPlan, plan: UnresolvedFunctionName) if logicalPlan != null =>
      isPlanPresent(logicalPlan, plan)
  }

}

object UnresolvedNamespaceParser extends DefaultLeafNodeParser[UnresolvedNamespace] {

  override def transformations: TransformationCollectionFunction = {
    case ctx @ LineageParserContext(_, plan: UnresolvedNamespace, _, _, _, _) =>
      collectTransformations(plan, ctx)
  }

  override def planExists: FindLogicalPlanFunction = {
    case (logicalPlan, plan: UnresolvedNamespace) if logicalPlan != null =>
      isPlanPresent(logicalPlan, plan)
  }

}
