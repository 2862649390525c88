/*
 * Decides whether one logical plan occurs inside another and dispatches lineage collection. It
 * merges every registered parser's partial functions into two dispatchers that throw on plans none
 * of them handle. Presence is tested by comparing plan text with expression ids removed, then
 * recursing into the plan pairs the matching parser returns.
 */
package io.prophecy.libs.lineage
import io.prophecy.libs.lineage.parsers.Parsers
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

object LogicalPlanParser {
  type TransformationCollectionFunction = PartialFunction[LineageParserContext, TransformCollectionResult]
  type FindLogicalPlanFunction = PartialFunction[(LogicalPlan, LogicalPlan), List[(LogicalPlan, LogicalPlan)]]

  case class TransformCollectionResult(trans: LTransformations, nextCtx: List[LineageParserContext])

  val transformationParsers: TransformationCollectionFunction = new OrPartialFunction(Parsers.availableParsers.map(_.transformations))
    .orElse({ case lpc => throw new Exception(s"unsupported logical plan: ${lpc.plan}") })

  val nestedLogicalPlanParsers: FindLogicalPlanFunction = new OrPartialFunction(Parsers.availableParsers.map(_.planExists))
    .orElse({ case plans => throw new Exception(s"unsupported logical plan: ${plans._2}") })

  def planEquality(plan1: LogicalPlan, plan2: LogicalPlan): Boolean = {
    // expression ids are ignored when comparing plans
    plan1.toString().replaceAll("#([0-9]+)", "") == plan2
      .toString()
      .replaceAll("#([0-9]+)", "")
  }

  def isLogicalPlanInLogicalPlan(plan1: LogicalPlan, plan2: LogicalPlan): Boolean = {
    if (planEquality(plan1, plan2)) {
      true
    } else {
      // A Nil pair list means the parser found nowhere further to look, so the search answers
      // false.
      val next = nestedLogicalPlanParsers(plan1, plan2)
      if (next == Nil) {
        false
      } else {
        // The result is true if any returned pair contains plan1; every branch is still evaluated
        // because map runs before the fold.
        next
          .map(next => isLogicalPlanInLogicalPlan(next._1, next._2))
          .foldLeft(false)(_ || _)
      }
    }
  }
}

trait LogicalPlanParser[T <: LogicalPlan] { self =>

  import LogicalPlanParser._

  def transformations: TransformationCollectionFunction

  /** Checks if `plan1` is present inside `plan2`
    *
    * if plan not present Nil
    * else
    * List[(LogicalPlan, LogicalPlan)] next logical plans to check
    * we need to check because we want to match subtree
    * * */
  def planExists: FindLogicalPlanFunction

  def collectTransformations(plan: T, ctx: LineageParserContext): TransformCollectionResult

  def isPlanPresent(plan1: LogicalPlan, plan2: T): List[(LogicalPlan, LogicalPlan)]

  def noTransformations: TransformCollectionResult = TransformCollectionResult(Nil, Nil)

  /**
   * Pairs plan1 with each child of plan2, so a leaf plan2 yields Nil.
   */
  def defaultIsPlanPresent(plan1: LogicalPlan, plan2: LogicalPlan): List[(LogicalPlan, LogicalPlan)] =
    plan2.children
      .map(child => (plan1, child))
      .toList

}
