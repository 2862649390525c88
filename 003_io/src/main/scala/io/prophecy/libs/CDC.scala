/*
 * Traces each column of one or more Spark output DataFrames back to the input DataFrame columns it
 * comes from, keyed by output port name. For each output port, calculateDependencies walks the
 * analyzed logical plan top-down through constructGraph and getIndividualExpressions, which call
 * each other recursively. The walk records edges in the shared graph map and collects filter,
 * grouping, join, sort, window and partition columns in indColumns. getInputColumns then follows
 * those edges down to input-tagged leaves. Both mutable fields are cleared at the start of each
 * output port, so the walk and the read-back must run in that order for each port.
 */
package io.prophecy.libs

import io.prophecy.libs.CDC.{ColumnPort, Dependencies}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{Alias, Attribute, AttributeReference, Expression, LeafExpression, Literal}
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.LogicalRDD
import org.apache.spark.sql.execution.datasources.LogicalRelation
import play.api.libs.json.{Json, OFormat}

import scala.collection.mutable

/**
 * graph and indColumns are instance state shared by every method below, so each constructGraph
 * call writes into whatever calculateDependencies is currently computing.
 */
class CDC {

  /**
   * Key is a column expression; each value pairs a dependency with a port. Some(port) marks an
   * input column on that port and ends a walk; None marks an intermediate expression to follow
   * further. Cleared before each output port is walked.
   */
  private val graph: mutable.Map[Expression, Set[(Expression, Option[String])]] = mutable.Map()
  /**
   * Columns that decide which rows survive or how they group, join or order, rather than supplying
   * values. Cleared before each output port is walked.
   */
  private val indColumns: mutable.Set[Expression]                                = mutable.Set()

  case class ColumnNode(colName: Option[String], portName: Option[String], children: List[ColumnNode])

  def calculateDependenciesJson(spark: SparkSession,
                                outputs: List[DataFrame],
                                outputPorts: List[String],
                                inputs: List[DataFrame],
                                inPorts: List[String]
                               ): String =
    // Serialises with the implicit ColumnPort and Dependencies formats from the companion object,
    // giving one JSON object per output port.
    Json.toJson(calculateDependencies(spark, outputs, outputPorts, inputs, inPorts)).toString()

  def calculateDependencies(spark: SparkSession,
                            outputs: List[DataFrame],
                            outputPorts: List[String],
                            inputs: List[DataFrame],
                            inPorts: List[String]
                           ): Map[String, Dependencies] = {
    // Input plans are matched to output subtrees by plan equality, and inputs and inPorts are
    // paired by position; e.g. inputs (A, B) with ports ("in0", "in1") map A's analyzed plan to
    // "in0".
    val inputPlans  = inputs.map(_.queryExecution.analyzed)
    val outPlans    = outputs.map(_.queryExecution.analyzed)
    val planToPortMap = inputPlans.zip(inPorts).toMap
    outPlans
      .zip(outputPorts)
      .map {
        case (outPlan, outPort) =>
          // Edges and indirect columns from the previous port would otherwise leak into this
          // port's result.
          graph.clear()
          indColumns.clear()
          val outAttributes = outPlan.outputSet
          for (oAttribute <- outAttributes)
            constructGraph(oAttribute, outPlan, inputPlans, planToPortMap)
          var indirectColumnsInputDep: Set[ColumnPort] = Set()
          // Indirect columns are resolved after the whole graph is built, because a filter column
          // may only be linked to its input once a later output attribute's walk reaches the input
          // plan.
          for (indColumn <- indColumns)
            indirectColumnsInputDep ++= getInputColumns(graph, indColumn, mutable.Map.empty)
          // Keys are lower-cased, so two output columns that differ only in case collapse into one
          // entry, and the later one in toMap wins.
          outPort -> Dependencies(
            outAttributes.map(oAttribute => oAttribute.name.toLowerCase() -> getInputColumns(graph, oAttribute, mutable.Map.empty).toList).toMap,
            indirectColumnsInputDep.toList
          )
      }
      .toMap
  }

  def constructGraph(attribute: Expression,
                     outPlan: LogicalPlan,
                     inputPlans: List[LogicalPlan],
                     planToPortMap: Map[LogicalPlan, String]
                    ): Unit =
    // The graph.contains check stops re-walking an already resolved expression. The asInstanceOf
    // means the caller must pass an Attribute, and an attribute that this plan does not output is
    // ignored. Pass-through nodes such as Filter return no edges, so the attribute stays absent
    // from the graph until the input plan adds its own entry.
    if (!graph.contains(attribute) && outPlan.outputSet.contains(attribute.asInstanceOf[Attribute])) {
      if (inputPlans.contains(outPlan)) {
        // A self edge tagged with the port is what ends a walk in getInputColumns; addEdgeToGraph
        // keeps it because the port is present.
        addEdgeToGraph(attribute, attribute, planToPortMap.get(outPlan))
      } else {
        getIndividualExpressions(attribute, outPlan, inputPlans, planToPortMap).foreach { dep =>
          addEdgeToGraph(attribute, dep._1, dep._2)
        }
      }
    }

  // Returns the direct column dependencies of `attribute` in `outPlan` and walks further down the plan
  def getIndividualExpressions(attribute: Expression,
                               outPlan: LogicalPlan,
                               inputPlans: List[LogicalPlan],
                               planToPortMap: Map[LogicalPlan, String]
                              ): Set[(Expression, Option[String])] = {
    // Collects the untagged edges from attribute to the columns that compute it; constructGraph
    // turns them into graph entries once this method returns.
    val attributeDep = mutable.Set[(Expression, Option[String])]()

    outPlan match {
      case f: Filter =>
        val child = f.child
        // Condition columns only decide which rows survive, so they go to indColumns; the
        // attribute itself passes through unchanged.
        f.condition.map(conditionExp => processIndExp(conditionExp, child, inputPlans, planToPortMap))
        constructGraph(attribute, child, inputPlans, planToPortMap)

      case p: Project =>
        val child = p.child
        // Finds the projection that produces this attribute; e.g. `a + b AS c` gives c the edges
        // to a and b, and both a and b are then walked in the child.
        p.projectList.find(_.toAttribute == attribute.asInstanceOf[Attribute]).map { projectExpression =>
          val depExps = findAllColumnExpression(projectExpression)
          attributeDep ++= depExps.map(x => (x, None)).toSet
          depExps.map(depExp => constructGraph(depExp, child, inputPlans, planToPortMap))
        }
      case a: Aggregate =>
        val child = a.child
        // Grouping keys are recorded as indirect for every aggregate attribute walked. The direct
        // dependencies come from the matching aggregate expression, e.g. `sum(x) AS s` gives s an
        // edge to x.
        for (gExpression <- a.groupingExpressions)
          processIndExp(gExpression, child, inputPlans, planToPortMap)
        a.aggregateExpressions.find(_.toAttribute == attribute.asInstanceOf[Attribute]).map { aggExpression =>
          val depExps = findAllColumnExpression(aggExpression)
          attributeDep ++= depExps.map(x => (x, None)).toSet
          depExps.map(depExp => constructGraph(depExp, child, inputPlans, planToPortMap))
        }
      case j: Join =>
        val left  = j.left
        val right = j.right
        j.condition.map { conditionExp =>
          // Each join-condition column is resolved in whichever side outputs it. The attribute
          // itself then passes through to its own side.
          val depExps = findAllColumnExpression(conditionExp).distinct
          depExps.map { depExp =>
            List(left, right).find(_.outputSet.contains(depExp.asInstanceOf[Attribute])).map { childNode =>
              indColumns += depExp
              constructGraph(depExp, childNode, inputPlans, planToPortMap)
            }
          }
        }
        List(left, right)
          .find(_.outputSet.contains(attribute.asInstanceOf[Attribute]))
          .foreach(childNode => constructGraph(attribute, childNode, inputPlans, planToPortMap))

      // The SetOperation extractor matches two-child set operations; a multi-child Union is
      // matched separately below, and both share one handler.
      case s @ SetOperation(_, _) =>
        handleUnionAndSetOperation(s, attribute, inputPlans, planToPortMap, attributeDep)
      case u: Union =>
        handleUnionAndSetOperation(u, attribute, inputPlans, planToPortMap, attributeDep)

      case w: Window =>
        val child        = w.child
        val partColumns  = w.partitionSpec.flatMap(findAllColumnExpression).toSet
        val orderColumns = w.orderSpec.flatMap(findAllColumnExpression).toSet
        for (partExp <- w.partitionSpec)
          processIndExp(partExp, child, inputPlans, planToPortMap)
        for (orderExp <- w.orderSpec)
          processIndExp(orderExp, child, inputPlans, planToPortMap)
        w.windowExpressions.find(_.toAttribute == attribute.asInstanceOf[Attribute]).map { windowExpression =>
          val depExps =
            // Partition and order columns are removed from the window function's direct
            // dependencies because they are already recorded as indirect. The later constructGraph
            // call passes child columns through; for the window's own output attribute, the child
            // does not output it, so that call does nothing.
            findAllColumnExpression(windowExpression.asInstanceOf[Alias].child).toSet -- partColumns -- orderColumns
          attributeDep ++= depExps.map(x => (x, None))
          depExps.map(depExp => constructGraph(depExp, child, inputPlans, planToPortMap))
        }
        constructGraph(attribute, child, inputPlans, planToPortMap)

      case g: Generate =>
        val child = g.child
        // Every attribute walked through a Generate gets the generator's referenced columns as its
        // direct dependencies.
        val depExps = findAllColumnExpression(g.generator).toSet
        attributeDep ++= depExps.map(x => (x, None))
        for (depExp <- depExps)
          constructGraph(depExp, child, inputPlans, planToPortMap)

      case s: Sort =>
        val child = s.child
        for (orderExp <- s.order)
          processIndExp(orderExp, child, inputPlans, planToPortMap)
        constructGraph(attribute, child, inputPlans, planToPortMap)

      case r: RepartitionByExpression =>
        val child = r.child
        for (partExp <- r.partitionExpressions)
          processIndExp(partExp, child, inputPlans, planToPortMap)
        constructGraph(attribute, child, inputPlans, planToPortMap)

      case deduplicate: Deduplicate =>
        constructGraph(attribute, deduplicate.child, inputPlans, planToPortMap)

      case r: Repartition =>
        constructGraph(attribute, r.child, inputPlans, planToPortMap)

      case r: ResolvedHint =>
        constructGraph(attribute, r.child, inputPlans, planToPortMap)

      case s: SubqueryAlias =>
        constructGraph(attribute, s.child, inputPlans, planToPortMap)

      case globalLimit: GlobalLimit =>
        constructGraph(attribute, globalLimit.child, inputPlans, planToPortMap)

      case localLimit: LocalLimit =>
        constructGraph(attribute, localLimit.child, inputPlans, planToPortMap)

      case d: Distinct =>
        constructGraph(attribute, d.child, inputPlans, planToPortMap)

      case v: View =>
        constructGraph(attribute, v.child, inputPlans, planToPortMap)

      // Leaf relations that are not among the inputs end the walk without adding any edges.
      case _: LocalRelation =>
      case _: LogicalRelation =>
      case _: Range | _: LogicalRDD =>

      case _ =>
        // Any plan node not listed above aborts the whole calculation.
        throw new Exception(
          s"Missing query node support for the transformations builder of type: '${outPlan.getClass.getName}"
        )
    }
    attributeDep.toSet
  }

  def handleUnionAndSetOperation(s: LogicalPlan,
                                 attribute: Expression,
                                 inputPlans: List[LogicalPlan],
                                 planToPortMap: Map[LogicalPlan, String],
                                 attributeDep: mutable.Set[(Expression, Option[String])]
                                ): Unit = {
    // The output attribute keeps the identity of one child's column. That child is walked as a
    // pass-through, and the column at the same index in each other child becomes a dependency.
    // E.g. a union of A(x) and B(y) emits x: x is walked in A, and edge x→y is added for B.
    val containerChild = s.children.find(childNode => childNode.outputSet.contains(attribute.asInstanceOf[Attribute]))
    s.output.zipWithIndex.filter(_._1 == attribute).map {
      case (_, idx) =>
        s.children.map { childNode =>
          val exp = childNode.output(idx)
          if (containerChild.contains(childNode)) {
            constructGraph(attribute, childNode, inputPlans, planToPortMap)
          } else {
            attributeDep ++= Set((exp, None))
            constructGraph(exp, childNode, inputPlans, planToPortMap)
          }
        }
    }
  }

  def processIndExp(exp: Expression,
                    child: LogicalPlan,
                    inputPlans: List[LogicalPlan],
                    planToPortMap: Map[LogicalPlan, String]
                   ): Unit = {
    // distinct avoids walking a column twice when the expression mentions it more than once, e.g.
    // `a > 0 AND a < 9`.
    val depExps = findAllColumnExpression(exp).distinct
    for (depExp <- depExps) {
      indColumns += depExp
      constructGraph(depExp, child, inputPlans, planToPortMap)
    }
  }

  /**
   * Returns the attribute references found in the expression tree, in order and possibly repeated;
   * literals contribute nothing.
   */
  private def findAllColumnExpression(expression: Expression): Seq[Expression] =
    expression match {
      case leaf: LeafExpression =>
        findAllColumnExpressionInLeaf(leaf)

      case _ =>
        expression.children.flatMap { child =>
          findAllColumnExpression(child)
        }
    }

  private def findAllColumnExpressionInLeaf(expression: LeafExpression): Seq[Expression] =
    expression match {
      case ar: AttributeReference =>
        List(ar)
      case _: Literal =>
        Nil
      case _ =>
        // Other leaf expressions contribute whatever attributes they reference.
        expression.references.toList
    }

  def addEdgeToGraph(fromNode: Expression, toNode: Expression, port: Option[String]): Unit =
    // skip self loops with no names
    if (fromNode != toNode || !port.isEmpty) {
      graph.update(fromNode, graph.getOrElse(fromNode, Set.empty) ++ Set((toNode, port)))
    }

  def addEdgesToGraph(inputGraph: mutable.Map[Expression, Set[(Expression, Option[String])]],
                      fromNode: Expression,
                      toNodes: List[Expression],
                      port: Option[String]
                     ): Unit = {
    // skip self loops with no names
    val toNodeWithoutLoops = toNodes.filterNot(x => x == fromNode && port.isEmpty)
    inputGraph.update(
      fromNode,
      inputGraph.getOrElse(fromNode, Set.empty) ++ toNodeWithoutLoops.map(x => (x, port)).toSet
    )
  }

  def getInputColumns(inputGraph: mutable.Map[Expression, Set[(Expression, Option[String])]],
                      attribute: Expression,
                      visited: mutable.Map[Expression, Boolean]
                     ): Set[ColumnPort] =
    // Depth-first walk: tagged edges yield a ColumnPort and untagged edges recurse. visited stops
    // cycles and repeated paths; e.g. with c→{a, b}, a→{(a, "in0")} and b→{(b, "in1")}, c yields
    // {a@in0, b@in1}.
    if (inputGraph.contains(attribute) && !visited.contains(attribute)) {
      inputGraph(attribute).flatMap {
        case (dExpression, portOption) =>
          portOption
            .map(portName => Set(ColumnPort(dExpression.asInstanceOf[Attribute].name, portName)))
            .getOrElse(getInputColumns(inputGraph, dExpression, visited += (attribute -> true)))
      }
    } else Set.empty

}

object CDC {
  case class ColumnPort(column: String, port: String) {

    // column names compare case-insensitively
    override def equals(obj: Any): Boolean =
      obj match {
        case ColumnPort(c, p) => c.toLowerCase() == column.toLowerCase() && port == p
        case _                => false
      }

    /**
     * The hash uses the same lower-cased column so that equal values land together in the Sets
     * built by getInputColumns.
     */
    override def hashCode(): Int = (column.toLowerCase(), port).##
  }
  implicit val columnPortFormat: OFormat[ColumnPort] = Json.format[ColumnPort]

  /**
   * directDependencies maps each lower-cased output column to its input columns;
   * indirectDependencies lists input columns that shape rows without supplying values.
   */
  case class Dependencies(directDependencies: Map[String, List[ColumnPort]], indirectDependencies: List[ColumnPort])
  implicit val dependenciesFormat: OFormat[Dependencies] = Json.format[Dependencies]
}
