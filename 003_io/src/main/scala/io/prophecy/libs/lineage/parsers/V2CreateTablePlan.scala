/*
 * Registers lineage parsers for three Spark catalyst V2 table-writing plans: ReplaceTable,
 * ReplaceTableAsSelect and CreateTableAsSelect. Each parser exposes two partial functions. The
 * first, transformations, is defined only for a context whose plan has the parser's type. The
 * second, planExists, is defined only for pairs whose second element has that type. Both hand
 * their work to helpers from the mixed-in trait. ReplaceTableParser alone mixes in
 * DefaultTransformation and returns no plan matches.
 */
package io.prophecy.libs.lineage.parsers
import io.prophecy.libs.lineage.DefaultLogicalParser
import io.prophecy.libs.lineage.DefaultTransformation
import io.prophecy.libs.lineage.LineageParserContext
import io.prophecy.libs.lineage.LogicalPlanParser
import io.prophecy.libs.lineage.LogicalPlanParser._
import org.apache.spark.sql.catalyst.plans.logical.{CreateTableAsSelect, LogicalPlan, ReplaceTable, ReplaceTableAsSelect}

object V2CreateTablePlan {
  /**
   * The three plan types are distinct catalyst classes, so at most one entry's partial functions
   * is defined for a given plan.
   */
  val availableParsers: List[LogicalPlanParser[_]] = List(
    ReplaceTableParser,
    ReplaceTableAsSelectParser,
    CreateTableAsSelectParser
  )
}

object ReplaceTableParser
    extends LogicalPlanParser[ReplaceTable]
    with DefaultTransformation[ReplaceTable] {

  def transformations: TransformationCollectionFunction = {
    // The guard keeps this partial function undefined for other plans, so callers can test
    // isDefinedAt before the cast below runs.
    case context: LineageParserContext if context.plan.isInstanceOf[ReplaceTable] =>
      collectTransformations(context.plan.asInstanceOf[ReplaceTable], context)
  }

  def planExists: FindLogicalPlanFunction = {
    // Only the second element is type-checked; the first may be any logical plan.
    case (plan1: LogicalPlan, plan2: ReplaceTable) =>
      isPlanPresent(plan1, plan2)
  }

  // A replaced table never yields matching plan pairs.
  override def isPlanPresent(
    plan1: LogicalPlan,
    plan2:                                        ReplaceTable
  ) =
    Nil

}

object CreateTableAsSelectParser
    extends LogicalPlanParser[CreateTableAsSelect]
    with DefaultLogicalParser[CreateTableAsSelect] {

  def transformations: TransformationCollectionFunction = {
    case context: LineageParserContext if context.plan.isInstanceOf[CreateTableAsSelect] =>
      collectTransformations(context.plan.asInstanceOf[CreateTableAsSelect], context)
  }

  def planExists: FindLogicalPlanFunction = {
    // Unlike ReplaceTableParser, the result here comes from DefaultLogicalParser's isPlanPresent.
    case (plan1: LogicalPlan, plan2: CreateTableAsSelect) =>
      isPlanPresent(plan1, plan2)

  }

}

object ReplaceTableAsSelectParser
    extends LogicalPlanParser[ReplaceTableAsSelect]
    with DefaultLogicalParser[ReplaceTableAsSelect] {

  def transformations: TransformationCollectionFunction = {
    case context: LineageParserContext if context.plan.isInstanceOf[ReplaceTableAsSelect] =>
      collectTransformations(context.plan.asInstanceOf[ReplaceTableAsSelect], context)

  }

  def planExists: FindLogicalPlanFunction = {
    case (plan1: LogicalPlan, plan2: ReplaceTableAsSelect) =>
      isPlanPresent(plan1, plan2)
  }

}
