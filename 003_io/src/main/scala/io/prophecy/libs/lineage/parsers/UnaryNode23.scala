/*
 * Provides lineage parsers for Spark logical plan nodes that have a single child, plus one list
 * that gathers these parsers. Each parser object has three parts that work together. A partial
 * function matches its node type in a parser context and passes the node to
 * collectTransformations. A second partial function finds that node inside a plan.
 * collectTransformations returns the transformations recorded at the node, together with a
 * follow-up context whose plan is the node's child, so the walk moves one level down the tree.
 * Most of the parsers below record nothing and only pass through; a few record a filter, a map, a
 * deserialization or window expressions.
 */
package io.prophecy.libs.lineage.parsers

import io.prophecy.libs.lineage.LineageParserContext
import io.prophecy.libs.lineage.LogicalPlanParser.{FindLogicalPlanFunction, TransformCollectionResult, TransformationCollectionFunction}
import io.prophecy.libs.lineage._
import org.apache.spark.sql.catalyst.analysis.UnresolvedSubqueryColumnAliases
import org.apache.spark.sql.catalyst.plans.logical.{Deduplicate, DeserializeToObject, Distinct, LocalLimit, LogicalPlan, MapElements, Pivot, RepartitionByExpression, Repartition, Sample, Subquery, SubqueryAlias, TypedFilter, UnresolvedHint, Window, WithWindowDefinition}

/**
 * Shared default for pass-through nodes: it records no transformation and continues into the first
 * child. Because it takes children.head, it throws NoSuchElementException if a node has no
 * children, so it must only be mixed into parsers whose nodes have at least one child.
 */
trait DefaultUnaryNodeTransformation[T <: LogicalPlan] extends LogicalPlanParser[T] {
  override def collectTransformations(plan: T, ctx: LineageParserContext): TransformCollectionResult = {
    val trans = List.empty
    // The copy of ctx keeps every other field of the context and swaps in only the child plan. Any
    // children after the first are not followed.
    val next  = List(ctx.copy(plan = plan.children.head))
    TransformCollectionResult(trans, next)
  }

}

object UnaryNode23 {

  /**
   * The element type is existential, which lets parsers for different node types sit in one list.
   */
  val availableParsers: List[LogicalPlanParser[_]] = List(
    ReturnAnswerParser,
    AggregateParser,
    ResolvedHintParser,
    TypeFilterParser,
    EventTimeWatermarkParser,
    AppendColumnsParser,
    AppendColumnsWithObjectParser,
    DistinctParser,
    WithWindowDefinitionParser,
    MapPartitionsParser,
    SerializeFromObjectParser,
    DeserializeToObjectParser,
    MapElementsParser,
    DeduplicateParser,
    UnresolvedHintParser,
    ScriptTransformationParser,
    ExpandParser,
    GenerateParser,
    PivotParser,
    SubqueryParser,
    SubqueryAliasParser,
    GlobalLimitParser,
    ProjectParser,
    FilterParser,
    LocalLimitParser,
    WindowParser,
    SortParser,
    InsertIntoDirParser,
    UnresolvedSubqueryColumnAliasesParser,
    SampleParser,
    RepartitionParser,
    RepartitionByExpressionParser,
    MapGroupsParser
  )

}

object TypeFilterParser extends LogicalPlanParser[TypedFilter] with DefaultPlanExists[TypedFilter] {

  /**
   * The isInstanceOf guard makes this partial function defined only for contexts whose plan is a
   * TypedFilter, so isDefinedAt reports whether this parser applies.
   */
  def transformations: TransformationCollectionFunction = {
    case ctx if ctx.plan.isInstanceOf[TypedFilter] => collectTransformations(ctx.plan.asInstanceOf[TypedFilter], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    // Matches only when the second element of the pair is a TypedFilter, and then leaves the
    // search to isPlanPresent from DefaultPlanExists.
    case (plan: LogicalPlan, filter: TypedFilter) => isPlanPresent(plan, filter)
  }

  override def collectTransformations(plan: TypedFilter,
                                      ctx: LineageParserContext
                                     ): TransformCollectionResult = {
    val trans =
      // The filter function is opaque code, so the record has no input columns and no output
      // column. Its description carries only the runtime class name of the function, in the form
      // Filter(AnonymousFunction(<class name>)).
      List(LTransformation(List.empty, None, Some(s"Filter(AnonymousFunction(${plan.func.getClass.getSimpleName}))")))
    val next = List(ctx.copy(plan = plan.child))
    TransformCollectionResult(trans, next)
  }

}

object DistinctParser extends LogicalPlanParser[Distinct] with DefaultPlanExists[Distinct] {

  def transformations: TransformationCollectionFunction = {
    case ctx if ctx.plan.isInstanceOf[Distinct] => collectTransformations(ctx.plan.asInstanceOf[Distinct], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, distinct: Distinct) => isPlanPresent(plan, distinct)
  }

  override def collectTransformations(plan: Distinct, ctx: LineageParserContext): TransformCollectionResult = {
    // Distinct drops duplicate rows but leaves the columns as they are, so it adds no column
    // lineage and the walk simply moves to the child.
    val trans = List.empty
    val next  = List(ctx.copy(plan = plan.child))
    TransformCollectionResult(trans, next)
  }

}

object WithWindowDefinitionParser extends LogicalPlanParser[WithWindowDefinition] with DefaultPlanExists[WithWindowDefinition] {

  def transformations: TransformationCollectionFunction = {
    case ctx if ctx.plan.isInstanceOf[WithWindowDefinition] =>
      collectTransformations(ctx.plan.asInstanceOf[WithWindowDefinition], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, definition: WithWindowDefinition) => isPlanPresent(plan, definition)
  }

  override def collectTransformations(plan: WithWindowDefinition,
                                      ctx: LineageParserContext
                                     ): TransformCollectionResult = {
    // A window definition only names window specs for later use and produces no column here, so
    // nothing is recorded.
    val trans = List.empty
    val next  = List(ctx.copy(plan = plan.child))
    TransformCollectionResult(trans, next)
  }

}

object DeserializeToObjectParser extends LogicalPlanParser[DeserializeToObject] with DefaultPlanExists[DeserializeToObject] {

  override def transformations: TransformationCollectionFunction = {
    case ctx if ctx.plan.isInstanceOf[DeserializeToObject] =>
      collectTransformations(ctx.plan.asInstanceOf[DeserializeToObject], ctx)
  }

  override def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, deserialize: DeserializeToObject) => isPlanPresent(plan, deserialize)
  }

  override def collectTransformations(plan: DeserializeToObject,
                                      ctx: LineageParserContext
                                     ): TransformCollectionResult = {
    // inputSet holds the attributes this node reads from its child. Each one is resolved through
    // ctx.getInputsForExpr and the results are flattened, so a single attribute may yield zero or
    // several source columns.
    val sourceCols = plan.inputSet.flatMap(ctx.getInputsForExpr).toList
    // One transformation links all source columns to the output object attribute. Its description
    // embeds the SQL text of the deserializer expression.
    val trans =
      List(
        LTransformation(
          sourceCols,
          ctx.getOutputForExpr(plan.outputObjAttr),
          Some(
            s"deserializeFromObject(${plan.deserializer.sql})"
          )
        )
      )
    // Only after this node's lineage is recorded does the walk continue into its single child.
    val next = List(ctx.copy(plan = plan.child))
    TransformCollectionResult(trans, next)
  }
}

object MapElementsParser extends LogicalPlanParser[MapElements] with DefaultPlanExists[MapElements] {

  override def transformations: TransformationCollectionFunction = {
    case ctx if ctx.plan.isInstanceOf[MapElements] => collectTransformations(ctx.plan.asInstanceOf[MapElements], ctx)
  }

  override def planExists: FindLogicalPlanFunction = {
    // Unlike the other parsers in this list, this one checks for presence with
    // defaultIsPlanPresent instead of isPlanPresent.
    case (plan: LogicalPlan, elements: MapElements) => defaultIsPlanPresent(plan, elements)
  }

  override def collectTransformations(plan: MapElements, ctx: LineageParserContext): TransformCollectionResult = {
    // Source columns are resolved the same way as for DeserializeToObject: every attribute the
    // node reads is expanded through ctx.getInputsForExpr.
    val sourceCols = plan.inputSet.flatMap(ctx.getInputsForExpr).toList
    // The mapping function cannot be inspected, so its runtime class name stands in as the
    // description. All source columns still point at the single output object attribute.
    val trans =
      List(
        LTransformation(
          sourceCols,
          ctx.getOutputForExpr(plan.outputObjAttr),
          Some(s"Map(AnonymousFunction(${plan.func.getClass.getSimpleName}))")
        )
      )
    val next = List(ctx.copy(plan = plan.child))
    TransformCollectionResult(trans, next)
  }

}

object DeduplicateParser extends LogicalPlanParser[Deduplicate] with DefaultPlanExists[Deduplicate] {

  def transformations: TransformationCollectionFunction = {
    case ctx if ctx.plan.isInstanceOf[Deduplicate] => collectTransformations(ctx.plan.asInstanceOf[Deduplicate], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, deduplicate: Deduplicate) => isPlanPresent(plan, deduplicate)
  }

  override def collectTransformations(plan: Deduplicate, ctx: LineageParserContext): TransformCollectionResult = {
    // Deduplicate only removes rows, so no transformation is recorded here.
    val trans = List.empty
    val next  = List(ctx.copy(plan = plan.child))
    TransformCollectionResult(trans, next)
  }

}

object UnresolvedHintParser extends LogicalPlanParser[UnresolvedHint] with DefaultPlanExists[UnresolvedHint] {

  def transformations: TransformationCollectionFunction = {
    case ctx if ctx.plan.isInstanceOf[UnresolvedHint] => collectTransformations(ctx.plan.asInstanceOf[UnresolvedHint], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, hint: UnresolvedHint) => isPlanPresent(plan, hint)
  }

  override def collectTransformations(plan: UnresolvedHint, ctx: LineageParserContext): TransformCollectionResult = {
    // A hint does not alter any column, so this is a pure pass-through to the child.
    val trans = List.empty
    val next  = List(ctx.copy(plan = plan.child))
    TransformCollectionResult(trans, next)
  }
}

/**
 * Uses the inherited default collectTransformations. It records nothing for the pivot itself and
 * continues into the first child.
 */
object PivotParser extends LogicalPlanParser[Pivot] with DefaultPlanExists[Pivot] with DefaultUnaryNodeTransformation[Pivot] {

  def transformations: TransformationCollectionFunction = {
    case ctx if ctx.plan.isInstanceOf[Pivot] => collectTransformations(ctx.plan.asInstanceOf[Pivot], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, pivot: Pivot) => isPlanPresent(plan, pivot)
  }

}

/**
 * Relies on the inherited pass-through, so the subquery wrapper adds no lineage of its own.
 */
object SubqueryParser extends LogicalPlanParser[Subquery] with DefaultPlanExists[Subquery] with DefaultUnaryNodeTransformation[Subquery] {

  def transformations: TransformationCollectionFunction = {
    case ctx if ctx.plan.isInstanceOf[Subquery] => collectTransformations(ctx.plan.asInstanceOf[Subquery], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, subquery: Subquery) => isPlanPresent(plan, subquery)
  }

}

/**
 * An alias renames the relation, not its columns, and the inherited default simply forwards the
 * walk to the first child.
 */
object SubqueryAliasParser
    extends LogicalPlanParser[SubqueryAlias]
    with DefaultPlanExists[SubqueryAlias] with DefaultUnaryNodeTransformation[SubqueryAlias] {

  def transformations: TransformationCollectionFunction = {
    case ctx if ctx.plan.isInstanceOf[SubqueryAlias] => collectTransformations(ctx.plan.asInstanceOf[SubqueryAlias], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, alias: SubqueryAlias) => isPlanPresent(plan, alias)
  }

}

/**
 * A local limit keeps the column set unchanged, so the inherited pass-through is used.
 */
object LocalLimitParser
    extends LogicalPlanParser[LocalLimit]
    with DefaultPlanExists[LocalLimit] with DefaultUnaryNodeTransformation[LocalLimit] {

  def transformations: TransformationCollectionFunction = {
    case ctx if ctx.plan.isInstanceOf[LocalLimit] => collectTransformations(ctx.plan.asInstanceOf[LocalLimit], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, limit: LocalLimit) => isPlanPresent(plan, limit)
  }

}

/**
 * The only parser in this list that turns node expressions into transformations through
 * ctx.buildTransformation.
 */
object WindowParser extends LogicalPlanParser[Window] with DefaultPlanExists[Window] {

  def transformations: TransformationCollectionFunction = {
    case ctx if ctx.plan.isInstanceOf[Window] => collectTransformations(ctx.plan.asInstanceOf[Window], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, window: Window) => isPlanPresent(plan, window)
  }

  override def collectTransformations(plan: Window, ctx: LineageParserContext): TransformCollectionResult = {
    // Produces one transformation per window expression, in the order of windowExpressions. A
    // Window with three window columns yields three entries, and an empty list yields none.
    val trans = plan.windowExpressions.map(ctx.buildTransformation).toList
    val next  = List(ctx.copy(plan = plan.child))
    TransformCollectionResult(trans, next)
  }

}

/**
 * The unresolved column aliases are not recorded; the inherited default only moves on to the first
 * child.
 */
object UnresolvedSubqueryColumnAliasesParser extends LogicalPlanParser[UnresolvedSubqueryColumnAliases] with DefaultPlanExists[UnresolvedSubqueryColumnAliases] with DefaultUnaryNodeTransformation[UnresolvedSubqueryColumnAliases] {

  def transformations: TransformationCollectionFunction = {
    case ctx if ctx.plan.isInstanceOf[UnresolvedSubqueryColumnAliases] => collectTransformations(ctx.plan.asInstanceOf[UnresolvedSubqueryColumnAliases], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, aliases: UnresolvedSubqueryColumnAliases) => isPlanPresent(plan, aliases)
  }

}

/**
 * Sampling selects rows without touching columns, so the inherited pass-through suffices.
 */
object SampleParser extends LogicalPlanParser[Sample]
  with DefaultPlanExists[Sample]
  with DefaultUnaryNodeTransformation[Sample]{

  def transformations: TransformationCollectionFunction = {
    case ctx if ctx.plan.isInstanceOf[Sample] => collectTransformations(ctx.plan.asInstanceOf[Sample], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, sample: Sample) => isPlanPresent(plan, sample)
  }

}

/**
 * Repartition changes only how rows are distributed, so nothing is recorded and the walk moves to
 * the first child.
 */
object RepartitionParser extends LogicalPlanParser[Repartition]
  with DefaultPlanExists[Repartition]
  with DefaultUnaryNodeTransformation[Repartition]{

  def transformations: TransformationCollectionFunction = {
    case ctx if ctx.plan.isInstanceOf[Repartition] => collectTransformations(ctx.plan.asInstanceOf[Repartition], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, repartition: Repartition) => isPlanPresent(plan, repartition)
  }

}

/**
 * The partitioning expressions are not recorded as lineage; the inherited default just forwards to
 * the first child.
 */
object RepartitionByExpressionParser
    extends LogicalPlanParser[RepartitionByExpression]
    with DefaultPlanExists[RepartitionByExpression] with DefaultUnaryNodeTransformation[RepartitionByExpression]{

  def transformations: TransformationCollectionFunction = {
    case ctx if ctx.plan.isInstanceOf[RepartitionByExpression] => collectTransformations(ctx.plan.asInstanceOf[RepartitionByExpression], ctx)
  }

  def planExists: FindLogicalPlanFunction = {
    case (plan: LogicalPlan, expression: RepartitionByExpression) => isPlanPresent(plan, expression)
  }

}
