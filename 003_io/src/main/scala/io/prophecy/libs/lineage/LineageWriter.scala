/*
 * Builds column-level lineage for pipeline components from Spark logical plans. LineageWriter
 * takes a component's input and output DataFrames (or plans) and walks each output plan down
 * towards the input plans. Each output column becomes an LTransformation linking its source
 * columns, tagged with the input port they come from, to the destination column and any expression
 * text. The resulting LProcess is stored under the component id. ExpressionEquality records
 * expression ids that a set operation treats as one column and gives each such group a fresh
 * shared id before the process is stored. Results can be read back as a map or written as one
 * pretty-printed JSON file per component.
 */
package io.prophecy.libs.lineage

import org.apache.spark.sql.DataFrame
import org.apache.commons.io.FileUtils
import org.apache.spark.sql.catalyst.expressions.{
  Alias,
  Attribute,
  AttributeReference,
  Expression,
  LeafExpression,
  Literal
}
import org.apache.spark.sql.catalyst.plans.logical.{
  Aggregate,
  Deduplicate,
  Distinct,
  Except,
  Filter,
  Generate,
  GlobalLimit,
  Intersect,
  Join,
  LeafNode,
  LocalLimit,
  LocalRelation,
  LogicalPlan,
  Project,
  Range,
  Repartition,
  RepartitionByExpression,
  ResolvedHint,
  SetOperation,
  Sort,
  SubqueryAlias,
  Union,
  Window
}
import play.api.libs.json.Json

import java.io.File
import scala.collection.mutable
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.execution.LogicalRDD
import org.apache.spark.sql.crosssupport._

/**
 * Holds groups of expression ids that stand for the same logical column. exprMp is mutated in
 * place, and the writer creates a new, empty instance per component before each lineage run, so
 * groups never span components.
 */
class ExpressionEquality(val exprMp: mutable.ListBuffer[List[Long]]) {

  private def _addEquality(exprList: List[Long]): Unit = {
    // Merges exprList into the first existing group that shares at least one id with it, or
    // appends it as a new group. Only that first group is extended, and ids are concatenated
    // without removing repeats. Example: with groups [[1,2]], adding [2,5] gives [[1,2,2,5]],
    // while adding [7,8] gives [[1,2],[7,8]].
    exprMp.zipWithIndex
      .find(equalExprIdsWithIndex =>
        equalExprIdsWithIndex._1
          .map(oldId => exprList.contains(oldId))
          .foldLeft(false)(_ || _)
      ) match {
      case None =>
        exprMp += exprList
      case Some(value) =>
        println(value)
        exprMp.update(value._2, value._1 ++ exprList)
    }
  }

  /**
   * For every column name present in the output of all given plans, collects that column's
   * expression id from each plan in plan order and records the ids as equal. Example: outputs
   * (a#1, b#2) and (a#5, c#6) share only a, so the group [1,5] is added. plans.head makes an empty
   * list throw. If one output repeats a name, toMap keeps the id of the last occurrence.
   */
  def addEquality(plans: List[LogicalPlan]): Unit = {
    val exprIDMaps = plans.map(plan =>
      plan.output.map(a => a.name -> a.exprId.id).toMap
    )
    // The fold starts from the first plan's names and intersects with every plan, including the
    // first, so the result holds only names found everywhere.
    val commonCols = plans.foldLeft(plans.head.output.map(x => x.name).toSet)(
      (commonCols: Set[String], plan: LogicalPlan) =>
        commonCols.intersect(plan.output.map(a => a.name).toSet)
    )
    commonCols.foreach(col =>
      _addEquality(exprIDMaps.map(exprIDMap => exprIDMap(col)))
    )
  }

  /**
   * Returns a copy of the process in which every expression id found as a key in exprReplaceMp is
   * swapped for its mapped value. This covers input and output schema columns and transformation
   * sources and destinations. Ids without a key are kept as they are.
   */
  def replaceExprIds(lProcess: LProcess,
                     exprReplaceMp: Map[Long, Long]): LProcess = {
    val inputs = lProcess.inputs.mapValues { input =>
      input.copy(
        columns = input.columns.map(column =>
          column.copy(
            exprId = exprReplaceMp.getOrElse(column.exprId, column.exprId)
          )
        )
      )
    }
    val outputs = lProcess.outputs.mapValues { output =>
      output.copy(
        columns = output.columns.map(column =>
          column.copy(
            exprId = exprReplaceMp.getOrElse(column.exprId, column.exprId)
          )
        )
      )
    }
    // transformations is an Option, so a process without transformations stays None.
    val transformations = lProcess.transformations.map { trans =>
      trans.map { transformation =>
        transformation.copy(
          sources = transformation.sources.map(source =>
            source.copy(
              exprId = exprReplaceMp.getOrElse(source.exprId, source.exprId)
            )
          ),
          destination = transformation.destination.map(d =>
            d.copy(exprId = exprReplaceMp.getOrElse(d.exprId, d.exprId))
          )
        )
      }
    }
    lProcess.copy(
      inputs = inputs,
      outputs = outputs,
      transformations = transformations
    )
  }

  /**
   * Finds the largest expression id used anywhere in the process, starting from 1. It then gives
   * each equality group the next id above that maximum, so new ids cannot collide with existing
   * ones. Example: with a maximum of 12 and groups [[3,7],[4,9]], ids 3 and 7 become 13, and 4 and
   * 9 become 14. If an id sits in two groups, toMap keeps the mapping from the later group.
   */
  def resolveExprIds(lProcess: LProcess): LProcess = {
    var maxExprId = 1L
    for (input <- lProcess.inputs.values) {
      for (column <- input.columns) {
        maxExprId = math.max(maxExprId, column.exprId)
      }
    }
    for (output <- lProcess.outputs.values) {
      for (column <- output.columns) {
        maxExprId = math.max(maxExprId, column.exprId)
      }
    }
    for (transformation <- lProcess.transformations.getOrElse(Nil)) {
      for (source <- transformation.sources) {
        maxExprId = math.max(maxExprId, source.exprId)
      }
      for (d <- transformation.destination) {
        maxExprId = math.max(maxExprId, d.exprId)
      }
    }

    // every group of equal expression ids gets one new common id
    val exprReplaceMp = exprMp.flatMap { list =>
      // Incremented once per group before mapping its members, so all ids in one group share the
      // same new value.
      maxExprId += 1
      list.map(e => e -> maxExprId)
    }.toMap

    replaceExprIds(lProcess, exprReplaceMp)
  }

}

/**
 * Collects lineage per component id across calls. lineageResults holds the stored process for each
 * id, and a later call for the same id replaces it. exprIdResolver holds the equality groups for
 * each id; it is reset at the start of writeLineage and writeLineagePlans and read by
 * buildTransformations when it meets Union or Intersect nodes. Calling buildTransformations for an
 * id with no resolver entry and reaching such a node would fail on the map lookup.
 */
class LineageWriter() {

  private val lineageResults: mutable.Map[String, LProcess] =
    mutable.Map.empty[String, LProcess]

  private val exprIdResolver: mutable.Map[String, ExpressionEquality] =
    mutable.Map.empty[String, ExpressionEquality]

  /**
   * Returns an immutable snapshot, so later writes do not show up in a map already handed out.
   */
  def getResults: Map[String, LProcess] = this.lineageResults.toMap

  /**
   * Creates the directory if needed and writes each stored process to <componentId>.json inside
   * it, overwriting any existing file of that name.
   */
  def saveResults(dir: File): Unit = {
    dir.mkdirs()
    for ((componentId, lineage) <- lineageResults) {
      val pathComponent = new File(dir, componentId + ".json")
      FileUtils.writeStringToFile(pathComponent, Json.prettyPrint(Json.toJson(lineage)))
    }
  }

  /**
   * Computes lineage from the analyzed plans of the given DataFrames. Ports are paired with
   * DataFrames by position through zip, so surplus ports or DataFrames are dropped silently. It
   * builds transformations for each output and port pair, records input and output schemas with
   * their expression ids, then resolves equal ids and stores the result under id.
   */
  def writeLineage(id: String,
                   name: String,
                   componentType: String,
                   inputs: List[DataFrame],
                   outputs: List[DataFrame],
                   inPorts: List[String],
                   outPorts: List[String]): LProcess = {
    val inputPlans = inputs.map(_.queryExecution.analyzed)
    // A fresh resolver for this id keeps equality groups from an earlier run for the same id out
    // of this one.
    exprIdResolver.update(id, new ExpressionEquality(mutable.ListBuffer.empty))
    val transformations = outputs
      .zip(outPorts)
      .flatMap {
        case (output, outPort) =>
          writeComponentLineage(id,
            componentType,
            inputPlans,
            output.queryExecution.analyzed,
            inPorts,
            outPort)
      }

    val lProcess = LProcess(
      id = id,
      name = name,
      component = componentType,
      transformations = Some(transformations),
      inputs = inPorts
        .zip(inputs)
        .map {
          case (port, input) ⇒
            port -> LSchema(
              input.queryExecution.analyzed.output.map { c ⇒
                LColumn(c.name, c.exprId.id)
              }.toList
            )
        }
        .toMap,
      outputs = outPorts
        .zip(outputs)
        .map {
          case (port, output) ⇒
            port -> LSchema(
              output.queryExecution.analyzed.output.map { c ⇒
                LColumn(c.name, c.exprId.id)
              }.toList
            )
        }
        .toMap
    )

    // Stores the id-resolved copy, and the method returns that stored copy rather than the
    // unresolved lProcess.
    lineageResults.update(id, exprIdResolver(id).resolveExprIds(lProcess))
    lineageResults(id)
  }

  /**
   * Same as writeLineage, but returns the stored process serialized as compact JSON.
   */
  def writeLineageJson(id: String,
                       name: String,
                       componentType: String,
                       inputs: List[DataFrame],
                       outputs: List[DataFrame],
                       inPorts: List[String],
                       outPorts: List[String]): String = {
    val lProcess =
      writeLineage(id, name, componentType, inputs, outputs, inPorts, outPorts)

    Json.toJson(lProcess).toString()
  }

  /**
   * Records a Target component. Each column of the first input only becomes a pass-through
   * transformation from inputPorts.head to a destination with an empty port and the same name. A
   * non-empty inputs list with no ports throws on head. The process has no outputs, is stored
   * without expression-id resolution, and replaces any earlier entry for id.
   */
  def writeOutputLineage(id: String,
                         name: String,
                         inputs: List[DataFrame],
                         inputPorts: List[String]): List[LTransformation] = {
    val transformations = inputs.headOption.map {
      input =>
        input.queryExecution.analyzed.output.map { attr =>
          LTransformation(
            sources = List(
              LColumnReference(
                port = inputPorts.head,
                name = attr.name,
                exprId = attr.exprId.id
              )
            ),
            destination = Some(
              LColumnReference(
                port = "",
                name = attr.name
              )
            ),
            transformation = None
          )
        }.toList

    }.getOrElse(List.empty)

    lineageResults
      .update(
        id,
        LProcess(
          id = id,
          name = name,
          component = "Target",
          transformations = Some(transformations),
          inputs = inputPorts
            .zip(inputs)
            .map {
              case (port, input) ⇒
                port -> LSchema(
                  input.queryExecution.analyzed.output.map { c ⇒
                    LColumn(c.name, c.exprId.id)
                  }.toList
                )
            }
            .toMap,
          outputs = Map.empty
        )
      )

    transformations
  }

  /**
   * Serializes only the returned transformations list, not the stored process.
   */
  def writeOutputLineageJson(id: String,
                             name: String,
                             inputs: List[DataFrame],
                             inputPorts: List[String]): String = {

    val transformations = writeOutputLineage(
      id,
      name,
      inputs,
      inputPorts
    )
    Json.toJson(transformations).toString()

  }

  /**
   * Adds lprocess's transformations to an existing entry, keeping the existing entry's name,
   * inputs and outputs and placing earlier transformations first. When no entry exists, lprocess
   * is stored as given.
   */
  private def appendTransformations(componentId: String, lprocess: LProcess): Unit = {
    val process = if (lineageResults.contains(componentId)) {
      val preLProcess = lineageResults(componentId)
      val newTransformations =
        (preLProcess.transformations, lprocess.transformations) match {
          case (Some(preTrans), Some(trans)) => Some(preTrans ::: trans)
          case (Some(preTrans), None)        => Some(preTrans)
          case (None, Some(trans))           => Some(trans)
          case (None, None)                  => None
        }
      preLProcess.copy(transformations = newTransformations)
    } else {
      lprocess
    }
    lineageResults.update(componentId, process)
  }

  /**
   * Source components accept only three plan shapes: a projection over an aliased leaf, a
   * file-based relation, or an RDD. Any other shape throws. Each output column yields a
   * transformation whose source has an empty port and only the column name, and whose destination
   * carries outPort and the column's expression id.
   */
  private def getLineageForSource(id: String,
                          plan: LogicalPlan,
                          outPort: String): List[LTransformation] = {
    val output = plan match {
      case Project(_, SubqueryAlias(_, _: LeafNode))  => plan.output
      case LogicalRelation(_: HadoopFsRelation, _, _, _) => plan.output
      case x: LogicalRDD                              => x.output
      case _ =>
        throw new Exception(
          s"Unsupported logical plan for a Source component: $plan"
        )
    }

    output.map { attr =>
      LTransformation(
        sources =
          List(LColumnReference(port = "", name = attr.name)),
        destination = Some(
          LColumnReference(
            port = outPort,
            name = attr.name,
            exprId = attr.exprId.id
          )
        ),
        transformation = None
      )
    }.toList
  }

  /**
   * Maps each input plan to its port by position; because plans are map keys, two equal input
   * plans collapse onto the last port. Non-Source components walk the output plan with
   * buildTransformationsV2 and then tidy the result. Sources are de-duplicated within each
   * transformation and identical transformations are removed. Identity entries, whose single
   * source equals their destination in port, name and id, are dropped as well.
   */
  private def writeComponentLineage(id: String,
                            componentType: String,
                            inputs: List[LogicalPlan],
                            output: LogicalPlan,
                            inPorts: List[String],
                            outPort: String): List[LTransformation] = {
    val planToPortMap: Map[LogicalPlan, String] =
      inputs.zip(inPorts).toMap

    // The component type string "Source" alone selects the source path; every other value goes
    // through the plan walk.
    if (componentType == "Source")
      getLineageForSource(id, output, outPort)
    else {
      val lineageContext = LineageParserContext(id, output, inputs, planToPortMap, outPort, output)
      buildTransformationsV2(lineageContext)
        .map(
          transformation =>
            transformation.copy(
              sources = transformation.sources.distinct
            )
        )
        .distinct
        .filterNot(
          transformation =>
            transformation.sources.size == 1 &&
              transformation.destination.nonEmpty && transformation.sources.head == transformation.destination.get
        )
    }
  }

  def writeLineagePlans(id: String,
                        name: String,
                        componentType: String,
                        inputPlans: List[LogicalPlan],
                        outputs: List[LogicalPlan],
                        inPorts: List[String],
                        outPorts: List[String]): LProcess = {
    exprIdResolver.update(id, new ExpressionEquality(mutable.ListBuffer.empty))
    val transformations = outputs
      .zip(outPorts)
      .flatMap {
        case (output, outPort) =>
          writeComponentLineage(id,
            componentType,
            inputPlans,
            output,
            inPorts,
            outPort)
      }

    val lProcess = LProcess(
      id = id,
      name = name,
      component = componentType,
      transformations = Some(transformations),
      inputs = inPorts
        .zip(inputPlans)
        .map {
          case (port, input) ⇒
            port -> LSchema(
              input.output.map { c ⇒
                LColumn(c.name, c.exprId.id)
              }.toList
            )
        }
        .toMap,
      outputs = outPorts
        .zip(outputs)
        .map {
          case (port, output) ⇒
            port -> LSchema(
              output.output.map { c ⇒
                LColumn(c.name, c.exprId.id)
              }.toList
            )
        }
        .toMap
    )

    lineageResults.update(id, exprIdResolver(id).resolveExprIds(lProcess))
    lineageResults(id)
  }

  def buildTransformations(id: String,
                           plan: LogicalPlan,
                           potentialChildrenPlans: List[LogicalPlan],
                           planToPortMap: Map[LogicalPlan, String],
                           destPort: String): List[LTransformation] = {

    // Stops the walk at any node that isSubNode reports for one of the candidate input plans, so
    // nothing below a component input is attributed to this component.
    if (potentialChildrenPlans.exists(childPlan => isSubNode(plan, childPlan)))
      return List.empty

    plan match {
      // A filter adds no columns. It is recorded only as its condition text, with no sources or
      // destination, and the walk continues below it.
      case filter: Filter =>
        val transformation =
          LTransformation(
            sources = List.empty,
            destination = None,
            transformation = Some(s"Filter(${filter.condition.toString()})")
          )
        transformation :: buildTransformations(
          id,
          filter.child,
          potentialChildrenPlans,
          planToPortMap,
          destPort
        )

      // Only the topmost projection writes to the output port. Deeper nodes are walked with an
      // empty destination port, so their transformations describe intermediate columns.
      case project: Project =>
        project.projectList.flatMap(
          projection =>
            analyzeExpression(projection,
              plan,
              potentialChildrenPlans,
              planToPortMap,
              destPort)
        ).toList ::: buildTransformations(id,
                                         project.child,
                                         potentialChildrenPlans,
                                         planToPortMap,
                                         "")

      // Grouping expressions carrying expression text are wrapped as groupBy(...). A plain
      // grouping column has no text, so Option.map leaves it None. Aggregate expressions such as
      // sum(x) AS s yield a transformation from x to s with the sum's SQL text.
      case aggregate: Aggregate =>
        val groupingExprTransformations =
          aggregate.groupingExpressions
            .flatMap(
              expr =>
                analyzeExpression(expr,
                                  plan,
                                  potentialChildrenPlans,
                                  planToPortMap,
                                  destPort)
            )
            .map(
              transformation =>
                transformation.copy(
                  transformation =
                    transformation.transformation.map(tran => s"groupBy($tran)")
            ))
            .toList
        val aggregateTransformations =
          aggregate.aggregateExpressions
            .flatMap(
              expr =>
                analyzeExpression(expr,
                                  plan,
                                  potentialChildrenPlans,
                                  planToPortMap,
                                  destPort))
            .toList
        groupingExprTransformations ::: aggregateTransformations ::: buildTransformations(
          id,
          aggregate.child,
          potentialChildrenPlans,
          planToPortMap,
          ""
        )

      // Union children with the same column name are registered as equal expression ids. Each
      // child is then walked with only the candidate input plan found inside it, and the walk
      // throws when a child contains none.
      case u: Union =>
        val children = u.children
        exprIdResolver(id).addEquality(children.toList)
        // Prints each child's column names and expression ids to standard output.
        children.foreach(
          child => println(child.output.map { a => a.name -> a.exprId.id })
        )
        children
          .flatMap(
            unionChild =>
              buildTransformations(
                id,
                unionChild,
                List(
                  potentialChildrenPlans
                    .find(findLogicalPlanInPlan(_, unionChild))
                    .getOrElse(throw new Exception("Missing union source"))
                ),
                planToPortMap,
                destPort
            )
          )
          .toList

      // Same handling as Union: columns are registered as equal and each child is walked against
      // the single input plan found inside it.
      case intersect: Intersect =>
        exprIdResolver(id).addEquality(intersect.children.toList)
        intersect.children
          .flatMap(
            setChild =>
              buildTransformations(
                id,
                setChild,
                List(
                  potentialChildrenPlans
                    .find(findLogicalPlanInPlan(_, setChild))
                    .getOrElse(throw new Exception("Missing child source"))
                ),
                planToPortMap,
                destPort
            ))
          .toList

      // Walks each side against the input plan found inside it, like Intersect, but registers no
      // expression-id equality.
      case except: Except =>
        except.children
          .flatMap(setChild =>
            buildTransformations(
              id,
              setChild,
              List(
                potentialChildrenPlans
                  .find(findLogicalPlanInPlan(_, setChild))
                  .getOrElse(throw new Exception("Missing child source"))
              ),
              planToPortMap,
              destPort
          ))
          .toList

      // Window expressions are analyzed like projections. The destination port is kept when
      // walking the child, unlike for Project and Aggregate.
      case window: Window =>
        window.windowExpressions.flatMap(
          expr =>
          analyzeExpression(expr,
                            plan,
                            potentialChildrenPlans,
                            planToPortMap,
                            destPort)
        ).toList ::: buildTransformations(id,
                                         window.child,
                                         potentialChildrenPlans,
                                         planToPortMap,
                                         destPort
        )

      // analyzeExpression returns a result only for an Alias or a bare attribute reference. A join
      // condition of any other shape therefore adds no join(...) entry.
      case join: Join =>
        val (left, right, condition) = (join.left, join.right, join.condition)
        val joinTransformation = condition
          .flatMap(
            expr =>
              analyzeExpression(expr,
                                plan,
                                potentialChildrenPlans,
                                planToPortMap,
                                destPort))
          .map(
            transformation =>
              transformation.copy(
                transformation =
                  transformation.transformation.map(tran => s"join($tran)")))
          .toList

        // Each side is walked only against the candidate input plans contained in that side. With
        // no candidates, the stop check can never match, so the walk runs on down to that side's
        // leaves.
        val nextPotentialPlansForLeft =
          potentialChildrenPlans.filter(childPlan => findLogicalPlanInPlan(childPlan, left))
        if (nextPotentialPlansForLeft.size == 0)
          println(
            "Potential error: Couldn't find left Join plan: " + left.toString()
          )

        val leftTransformations: List[LTransformation] =
          buildTransformations(id,
                               left,
                               nextPotentialPlansForLeft,
                               planToPortMap,
                               destPort)

        val nextPotentialPlansForRight =
          potentialChildrenPlans.filter(childPlan => findLogicalPlanInPlan(childPlan, right))
        if (nextPotentialPlansForRight.size == 0)
          println(
            "Potential error: Couldn't find right Join plan: " + right.toString()
          )

        val rightTransformations =
          buildTransformations(id,
                               right,
                               nextPotentialPlansForRight,
                               planToPortMap,
                               destPort)

        joinTransformation ::: leftTransformations ::: rightTransformations

      // Each attribute of an inline relation becomes a transformation from itself to itself. The
      // later filter in writeComponentLineage removes such entries when the source and destination
      // ports match.
      case l: LocalRelation =>
        l.output
          .flatMap(
            attr =>
              analyzeExpression(attr,
                                plan,
                                potentialChildrenPlans,
                                planToPortMap,
                                destPort)
          )
          .toList

      // File relations, ranges and RDD scans are leaves that add no transformations.
      case _: LogicalRelation =>
        List.empty

      // Every column produced by the generator is linked to all columns the generator reads, with
      // the generator's SQL as the expression text.
      case generate: Generate =>
        generate.generatorOutput.flatMap(
          attr =>
          analyzeGenerateExpression(
            generate.generator,
            attr,
            plan,
            potentialChildrenPlans,
            planToPortMap,
            destPort
          )
        ).toList ::: buildTransformations(
          id,
          generate.child,
          potentialChildrenPlans,
          planToPortMap,
          destPort
        )

      // Nodes that reorder, limit, de-duplicate, repartition or alias rows keep their columns
      // unchanged, so the walk just passes through to the child.
      case deduplicate: Deduplicate =>
        buildTransformations(id,
                             deduplicate.child,
                             potentialChildrenPlans,
                             planToPortMap,
                             destPort)
      case distinct: Distinct =>
        buildTransformations(id,
                             distinct.child,
                             potentialChildrenPlans,
                             planToPortMap,
                             destPort)
      case globalLimit: GlobalLimit =>
        buildTransformations(id,
                             globalLimit.child,
                             potentialChildrenPlans,
                             planToPortMap,
                             destPort)
      case hint: ResolvedHint =>
        buildTransformations(id,
                             hint.child,
                             potentialChildrenPlans,
                             planToPortMap,
                             destPort)
      case localLimit: LocalLimit =>
        buildTransformations(id,
                             localLimit.child,
                             potentialChildrenPlans,
                             planToPortMap,
                             destPort)
      case repartition: Repartition =>
        buildTransformations(id,
                             repartition.child,
                             potentialChildrenPlans,
                             planToPortMap,
                             destPort)
      case repartitionByExpression: RepartitionByExpression =>
        buildTransformations(id,
                             repartitionByExpression.child,
                             potentialChildrenPlans,
                             planToPortMap,
                             destPort)
      case sort: Sort =>
        buildTransformations(id,
                             sort.child,
                             potentialChildrenPlans,
                             planToPortMap,
                             destPort)
      case except: Except =>
        val leftTransformations =
          buildTransformations(
            id,
            except.left,
            List(
              potentialChildrenPlans
                .find(findLogicalPlanInPlan(_, except.left))
                .getOrElse(throw new Exception("Missing union source"))
            ),
            planToPortMap,
            destPort
          )
        val rightTransformations =
          buildTransformations(
            id,
            except.right,
            List(
              potentialChildrenPlans
                .find(findLogicalPlanInPlan(_, except.right))
                .getOrElse(throw new Exception("Missing union source"))
            ),
            planToPortMap,
            destPort
          )
        leftTransformations ::: rightTransformations
      case subqueryAlias: SubqueryAlias =>
        buildTransformations(id,
                             subqueryAlias.child,
                             potentialChildrenPlans,
                             planToPortMap,
                             destPort)
      case repartitionByExpression: RepartitionByExpression =>
        buildTransformations(id,
                             repartitionByExpression.child,
                             potentialChildrenPlans,
                             planToPortMap,
                             destPort)

      case _: Range  =>
        List.empty
      case _: LogicalRDD =>
        List.empty

      // Any plan node not listed here stops the walk with an exception naming its class.
      case default =>
        throw new Exception(
          s"Missing query node support for the transformations builder of type: '${default.getClass.getName}"
        )
    }
  }

  /**
   * Tells whether plan occurs inside inPlan. Both trees are rendered as text with every #<digits>
   * expression-id suffix removed before comparing, so "Project [a#12]" and "Project [a#40]" match.
   * The search then descends through supported unary and binary nodes, returns false at leaves and
   * throws on any other node type.
   */
  private def findLogicalPlanInPlan(plan: LogicalPlan,
                            inPlan: LogicalPlan): Boolean = {
    // plans are compared by their text with the expression ids removed
    if (
      plan.toString().replaceAll("#([0-9]+)", "") == inPlan
        .toString()
        .replaceAll("#([0-9]+)", "")
    ) {
      return true
    }

    inPlan match {
      case filter: Filter => findLogicalPlanInPlan(plan, filter.child)
      case project: Project => findLogicalPlanInPlan(plan, project.child)
      case aggregate: Aggregate => findLogicalPlanInPlan(plan, aggregate.child)
      case generate: Generate => findLogicalPlanInPlan(plan, generate.child)
      case globalLimit: GlobalLimit => findLogicalPlanInPlan(plan, globalLimit.child)
      case localLimit: LocalLimit => findLogicalPlanInPlan(plan, localLimit.child)
      case hint: ResolvedHint => findLogicalPlanInPlan(plan, hint.child)
      case repartition: Repartition => findLogicalPlanInPlan(plan, repartition.child)
      case repartitionByExpression: RepartitionByExpression => findLogicalPlanInPlan(plan, repartitionByExpression.child)
      case subqueryAlias: SubqueryAlias => findLogicalPlanInPlan(plan, subqueryAlias.child)
      case sort: Sort => findLogicalPlanInPlan(plan, sort.child)
      case window: Window => findLogicalPlanInPlan(plan, window.child)
      case join: Join =>
        Seq(join.right, join.left)
          .exists(child => findLogicalPlanInPlan(plan, child))

      case except: Except =>
        List(except.right, except.left)
          .exists(child => findLogicalPlanInPlan(plan, child))

      case subqueryAlias: SubqueryAlias => findLogicalPlanInPlan(plan, subqueryAlias.child)
      case distinct: Distinct => findLogicalPlanInPlan(plan, distinct.child)
      case deduplicate: Deduplicate => findLogicalPlanInPlan(plan, deduplicate.child)

      case u: Union =>
        u.children
          .map(child => findLogicalPlanInPlan(plan, child))
          .foldLeft(false)(_ || _)

      // Catches set operations not matched by an earlier case and tries the left side first, then
      // the right.
      case SetOperation(left, right) =>
        if (!findLogicalPlanInPlan(plan, left))
          findLogicalPlanInPlan(plan, right)
        else
          true

      case _: LeafNode => false

      case default =>
        throw new Exception(
          s"Missing query node support for the transformations builder of type: '${default.getClass.getName}"
        )
    }
  }

  /**
   * Always returns a transformation. Its sources are all columns the generator expression reads,
   * its destination is the given generator output column on destPort, and its text is the
   * generator's SQL with qualifiers handled as in getTransformationForExpression.
   */
  def analyzeGenerateExpression(
    generateExpression: Expression,
    generateOutput:     Attribute,
    currentPlan:        LogicalPlan,
    potentialChildrenPlans: List[LogicalPlan],
    planToPortMap:      Map[LogicalPlan, String],
    destPort:           String
  ): Option[LTransformation] = {

    val transformation = Some(
      getTransformationForExpression(generateExpression)
    )

    val sources = findAllColumnExpression(generateExpression)

    val destination = generateOutput.name -> generateOutput.exprId.id

    Some(
      getLTransformation(
        sources = sources.map { source =>
          getSourceLColumnReference(
            source,
            currentPlan,
            potentialChildrenPlans,
            planToPortMap
          )
        }.toList,
        transformation = transformation,
        destination = destination,
        destPort = destPort
      )
    )

  }

  /**
   * An Alias yields its child's columns as sources, the alias name and id as destination, and SQL
   * text unless the child is a plain column, which counts as a rename. A bare column maps to
   * itself with no text. Any other expression yields None. Example: a + b AS c gives sources a and
   * b, destination c, and the SQL of a + b.
   */
  def analyzeExpression(
    expression: Expression,
    currentPlan:        LogicalPlan,
    potentialChildrenPlans: List[LogicalPlan],
    planToPortMap:      Map[LogicalPlan, String],
    destPort:           String
  ): Option[LTransformation] = {

    val tuple: Option[(Seq[Expression], Option[String], (String, Long))] =
      expression match {
      case Alias(child, asColumn) ⇒
        val transformation = child match {
          case _: AttributeReference ⇒
            None
          case _ ⇒
            val trans = getTransformationForExpression(child)
            Some(trans)
        }
        Some(
          (
            findAllColumnExpression(child),
            transformation,
            asColumn -> expression.asInstanceOf[Alias].exprId.id
          )
        )

      case column: AttributeReference ⇒
        Some(
          (
            List(column),
            None,
            column.name -> column.exprId.id
          )
        )

      case _ ⇒
        None
    }

    tuple.map {
      case (sources, transformation, destination) ⇒
        getLTransformation(
          sources = sources.map { source ⇒
            getSourceLColumnReference(source,
                                      currentPlan,
                                      potentialChildrenPlans,
                                      planToPortMap)
          }.toList,
          transformation = transformation,
          destination = destination,
          destPort = destPort
        )
    }
  }

  /**
   * Works out which input port a source column comes from, returning "" when it cannot tell. At a
   * candidate input plan, the answer is that plan's port if its output holds a semantically equal
   * column. Otherwise the search goes down the children. An Alias is followed only when it reads
   * exactly one column under the same name.
   */
  def findSourcePort(expression: Expression,
                     currentPlan: LogicalPlan,
                     potentialChildrenPlans: List[LogicalPlan],
                     planToPortMap: Map[LogicalPlan, String]): String = {
    // First follows a child whose own expressions contain one semantically equal to expr. If no
    // such child exists, it tries every child and takes the first non-empty port found.
    def findSourcePortInChildren(expr: Expression, plan: LogicalPlan, potentialPlans: List[LogicalPlan]): String = {
      plan.children.find { child ⇒
        val isInChild = getExpressions(child)
          .find(e => e.semanticEquals(expr))
          .map { _ ⇒
            true
          }
          .getOrElse(false)
        isInChild
      }.map { child ⇒
          findSourcePort(expr, child, potentialPlans, planToPortMap)
        }
        .getOrElse {
          plan.children
            .map { child ⇒
              findSourcePort(expr, child, potentialPlans, planToPortMap)
            }
            .find(_ != "")
            .getOrElse("")
        }
    }

    if (potentialChildrenPlans.contains(currentPlan)) {
      val contains: Boolean = currentPlan.output
        .find(expr => expr.semanticEquals(expression))
        .map { _ ⇒
          true
        }
        .getOrElse(false)

      // contains(currentPlan) has just succeeded, so the port lookup finds a key built from the
      // same input plans.
      return if (contains) planToPortMap(currentPlan) else ""
    }

    expression match {
      case _: AttributeReference ⇒
        findSourcePortInChildren(expression, currentPlan, potentialChildrenPlans)

      case Alias(subExpression, asColumn) ⇒
        val sourceColumns = findAllColumnExpression(subExpression)

        // Example: concat(a, b) AS x reads two columns, and a AS b renames one. Both count as
        // complex and get an empty port, while a AS a is traced further.
        val isComplexExpression = if (sourceColumns.size > 1) {
          // Complex expression with multiple columns used to create a new one
          true
        } else if (sourceColumns.size == 1 && sourceColumns.head
          .asInstanceOf[AttributeReference]
          .name != asColumn) {
          // Complex expression - single attribute renamed
          true
        } else {
          // No transformation
          false
        }

        if (isComplexExpression) {
          ""
        } else if (sourceColumns.size == 1) {
          findSourcePortInChildren(subExpression, currentPlan, potentialChildrenPlans)
        } else {
          ""
        }
    }
  }

  /**
   * Memoizes plan.expressions per plan for the writer's lifetime. It is keyed by plan equality and
   * never cleared.
   */
  var expressionCache: scala.collection.mutable.Map[LogicalPlan, Seq[Expression]] = mutable.Map.empty

  def getExpressions(plan: LogicalPlan): Seq[Expression] = {
    if (!expressionCache.contains(plan)) {
      expressionCache.update(plan, plan.expressions)
    }
    expressionCache(plan)
  }

  /**
   * Collects the column leaves of an expression in tree order, skipping literals, with repeats
   * kept. Example: concat(a, 'x', a + b) gives [a, a, b]. Repeats are removed later when
   * transformation sources are made distinct.
   */
  private def findAllColumnExpression(
    expression: Expression
  ): Seq[Expression] = {
    expression match {
      case leafExpression: LeafExpression ⇒
        findAllColumnExpressionInLeaf(leafExpression)

      case e ⇒
        e.children.flatMap { child ⇒
          findAllColumnExpression(child)
        }
    }
  }

  private def findAllColumnExpressionInLeaf(
    expression: LeafExpression
  ): Seq[Expression] = {
    expression match {
      case attr: AttributeReference ⇒
        List(attr)

      case _: Literal ⇒
        List()

      // Other leaf expressions contribute whatever attributes they reference.
      case e ⇒
        e.references.toList
    }
  }

  private def getSourceLColumnReference(
    source:                Expression,
    currentPlan:           LogicalPlan,
    potentialChildrenPlans: List[LogicalPlan],
    planToPortMap:         Map[LogicalPlan, String]
  ): LColumnReference = {
    // The cast assumes every source is an AttributeReference, which is what
    // findAllColumnExpression yields for plain columns.
    val reference = source.asInstanceOf[AttributeReference]
    LColumnReference(
      port = findSourcePort(source,
                            currentPlan,
                            potentialChildrenPlans,
                            planToPortMap),
      name = reference.name,
      exprId = reference.exprId.id
    )
  }

  /**
   * Wraps the parts into an LTransformation with a destination on destPort.
   */
  private def getLTransformation(
    sources:        List[LColumnReference],
    transformation: Option[String],
    destination:    (String, Long),
    destPort:       String
  ): LTransformation = {
    LTransformation(
      sources = sources,
      destination = Some(
        LColumnReference(
          port = destPort,
          name = destination._1,
          exprId = destination._2
        )
      ),
      transformation = transformation
    )
  }

  private def getTransformationForExpression(expression: Expression): String = {
    // Each attribute is replaced by a new instance of itself before the expression is rendered as
    // SQL. The regex then removes a default.<name>. prefix placed before a backtick, so
    // default.orders.`amount` becomes `amount`.
    expression
      .transform {
        case attr: AttributeReference ⇒
          getNewAttrRefWithoutQualifier(attr)
      }
      .sql
      .replaceAll("default\\.([0-9a-zA-Z_]+)\\.`", "`")
  }

  private def getNewAttrRefWithoutQualifier(
    ref: AttributeReference
  ): AttributeReference = {
    ref.newInstance()
  }

  /**
   * Same stop rule as buildTransformations, but each node is handled by
   * LogicalPlanParser.transformationParsers, which returns that node's transformations and the
   * contexts to visit next. Transformations from deeper contexts come first in the result,
   * followed by the current node's own.
   */
  def buildTransformationsV2(
    lineageContext: LineageParserContext
  ): LTransformations = {
    lineageContext.potentialChildrenPlans
      .find(plan ⇒ isSubNode(lineageContext.plan, plan)) match {
      case Some(_) ⇒
        List.empty[LTransformation]

      case None ⇒
        val parserResult = LogicalPlanParser.transformationParsers(lineageContext)
        parserResult.nextCtx
          .flatMap { ctx =>
            buildTransformationsV2(ctx)
          } ++ parserResult.trans
    }
  }
}
