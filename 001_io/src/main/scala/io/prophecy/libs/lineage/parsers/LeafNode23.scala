package io.prophecy.libs.lineage.parsers

import io.prophecy.libs.lineage.{DefaultPlanExists, LogicalPlanParser}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

object LeafNode23 {
  val availableParsers: List[LogicalPlanParser[_]] = List(RangeParser, ExternalRDDParser)
}

/**
 * A leaf node has no children, so the subtree search ends at it.
 */
trait DefaultLeafNodePlanExists[T <: LogicalPlan] extends DefaultPlanExists[T]

/**
 * A source leaf node: its columns start the lineage and nothing below it is walked.
 */
trait DefaultLeafNodeParser[T <: LogicalPlan]
    extends DefaultLeafNodePlanExists[T]
    with DefaultSourceLeafNodeTransformation[T]
