/*
 * Adds DataFrame operations to Spark through implicit wrapper classes, mostly driven by expression
 * strings, option flags or rule tables passed in from generated pipeline code or from Python
 * through Py4J. Most methods build a new lazy plan on top of the wrapped DataFrame. Several first
 * collect data to the driver and then build plans or write jobs from it: filter values, file
 * names, rule rows and per-row expressions. zipWithIndex attaches a Long position column and is
 * reused by normalize, the surrogate key methods, compareRecords and fuzzyDedup. The reader and
 * writer wrappers add Option-taking overloads that return the builder unchanged on None.
 */
package org.apache.spark.sql

import java.net.InetAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import com.typesafe.scalalogging.LazyLogging
import io.prophecy.abinitio.ScalaFunctions._
import io.prophecy.abinitio.dml.DMLSchema
import io.prophecy.abinitio.dml.pSchemaCompiler._
import io.prophecy.libs._
import org.apache.spark.annotation.Py4JWhitelist
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.analysis.UnresolvedStar
import org.apache.spark.sql.catalyst.expressions.NamedExpression
import org.apache.spark.sql.expressions.{UserDefinedFunction, Window, WindowSpec}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.prophecy.InterimKey
import org.apache.spark.sql.prophecy.util.fuzzy.{FuzzyMatchMerge, FuzzyMatchPurge}
import org.apache.spark.sql.types.{ArrayType, BooleanType, DataType, DoubleType, IntegerType, LongType, StringType, StructField, StructType}

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer

/**
 * Holds the implicit conversions. Generated code imports them from an instance of this class, so
 * its DataFrames, readers, writers and streaming targets gain the methods below.
 */
class ProphecyDataFrame {
  /**
   * Exposes the InterimStore object as a member, so code holding an instance can reach it without
   * its own import.
   */
  val InterimState = org.apache.spark.sql.InterimStore

  /**
   * Lets a StreamingTarget be configured with a stop rule based on consecutive empty frames, as
   * judged by StreamQueryListener.
   */
  implicit class ExtendedStreamingTarget(target: StreamingTarget) {
    def untilConsequentEmptyFrames(num: Int): StreamingTarget = {
      // The listener is registered on the session's StreamingQueryManager, so it sees every query
      // of that session. Each call adds one more listener. The same target is returned so calls
      // can be chained.
      target.sparkSession.streams.addListener(new StreamQueryListener(target, num))
      target
    }
  }

  /**
   * Wraps one DataFrame. Each method reads dataFrame and returns new DataFrames, or writes files,
   * without changing the wrapped instance.
   */
  implicit class ExtendedDataFrame(val dataFrame: DataFrame) extends LazyLogging {

    /**
     * Turns an ML Vector column into an array-of-double column through Vector.toArray. Being lazy,
     * the UDF object is built only on first use by each wrapper instance.
     */
    lazy val vectorUDF: UserDefinedFunction = udf { vectorColumn: Vector => vectorColumn.toArray }

    /**
     * Full form that the two shorter overloads delegate to. The result holds the same rows, with
     * an Interim node placed over the current logical plan, so the interim is taken when the
     * returned frame is evaluated. runId and config may be null.
     */
    @Py4JWhitelist
    def interim(subgraph: String,
                component: String,
                port: String,
                subPath: String,
                numRows: Int,
                interimOutput: InterimOutput,
                detailedStats: Boolean,
                runId: String,
                config: String
               ): DataFrame = {
      (Option(runId), Option(config)) match {
        // The run configuration is stored only when both runId and config are non-null. With
        // either one null, nothing is stored.
        case (Some(run), Some(conf)) => RunConfigStore.addRunIdConf(dataFrame.sparkSession, port, run, conf)
        case _                       => ()
      }

      // Records the key before the plan is built. A null runId yields None in the key, which is
      // what the shorter overloads always produce.
      InterimStore(dataFrame.sparkSession).updateAppendedInterims(InterimKey(subgraph, component, port, Option(runId)))
      // Dataset.ofRows wraps the new logical plan as a DataFrame without running it.
      Dataset.ofRows(
        dataFrame.sparkSession,
        Interim(
          interimOutput,
          subgraph,
          component,
          port,
          subPath,
          numRows,
          dataFrame.logicalPlan,
          detailedStats,
          Option(runId)
        )
      )
    }

    /**
     * Takes the output sink implicitly, and passes null for runId and config so that no run
     * configuration is stored.
     */
    @Py4JWhitelist
    def interim(subgraph: String,
                component: String,
                port: String,
                subPath: String,
                numRows: Int,
                detailedStats: Boolean = false
               )(implicit interimOutput: InterimOutput): DataFrame =
      // Positional call into the full overload. The argument order must match its parameter list.
      interim(subgraph, component, port, subPath, numRows, interimOutput, detailedStats, null, null)

    /**
     * Shortest form, with subPath fixed to "dummy", numRows to 40 and detailedStats off.
     */
    @Py4JWhitelist
    def interim(subgraph: String,
                component: String,
                port: String
               )(implicit interimOutput: InterimOutput): DataFrame =
      interim(subgraph, component, port, "dummy", 40, interimOutput, false, null, null)

    /**
     * Adds the column only if no column with that name exists, ignoring case. For example, with an
     * existing "Amount", a call for "amount" returns the frame unchanged, and value is never
     * applied.
     */
    def withColumnOptional(name: String, value: Column): DataFrame =
      if (!dataFrame.columns.exists(x => x.toLowerCase.equals(name.toLowerCase))) {
        dataFrame.withColumn(name, value)
      } else {
        dataFrame
      }

    /**
     * union matches columns by position, so the other frame is first reordered to this frame's
     * column order by name. Every column of this frame must exist in otherDataFrame; its extra
     * columns are dropped.
     */
    def unionWithSchema(otherDataFrame: DataFrame): DataFrame =
      dataFrame.union(otherDataFrame.select(dataFrame.columns.head, dataFrame.columns.tail: _*))

    /**
     * The filter runs before the projection, so filterCondition may refer to columns that the
     * select expression leaves out.
     */
    def getSelectWithFilterDataFrame(filterCondition: Column, selectExpression: String): DataFrame =
      dataFrame.filter(filterCondition).select(getInnerColumnsWithAlias(selectExpression): _*)

    /**
     * A blank or whitespace-only expression returns the input as is, instead of passing an empty
     * list to getInnerColumnsWithAlias.
     */
    def getSelectDataFrame(selectExpression: String): DataFrame =
      if (selectExpression.trim.isEmpty) {
        dataFrame
      } else {
        dataFrame.select(getInnerColumnsWithAlias(selectExpression): _*)
      }

    /**
     * An empty string skips the repartition, so no shuffle is added. Otherwise the columns come
     * from getColumnList.
     */
    def getRepartitionDataFrame(input: String) =
      if (input != "")
        dataFrame.repartition(getColumnList(input): _*)
      else
        dataFrame

    /**
     * orderBys is a JSON list of rules such as "amount desc nulls last". Each rule becomes a sort
     * column whose name is the text before the first space, and the ordered columns decide which
     * row deduplicate keeps per group.
     */
    def getDedupSortedDataFrame(dedupColumns: String,
                                dedupType:    String,
                                orderBys:     String
                               ): DataFrame = {

      val dedupColList: List[Column] = getColumnList(dedupColumns)

      // The literal "[]" means there is no ordering. deduplicate then falls back to its default
      // order of lit(1), so within each group the rows are in no set order.
      val sortDataFrame = if (orderBys != "[]") {
        val ordersColList = new ListBuffer[org.apache.spark.sql.Column]
        val order_by_rules: List[String] = jsonStrToList(orderBys).map(e => e.trim)

        for (rule <- order_by_rules) {
          // Direction is chosen by substring. Any rule that does not contain " asc" takes the
          // descending branch, including a rule with no direction at all. "nulls last" is picked
          // whenever "nulls first" is absent.
          if (rule.toLowerCase.contains(" asc")) {
            if (rule.toLowerCase.contains(" asc nulls")) {
              if (rule.toLowerCase.contains(" asc nulls first")) {
                ordersColList += asc_nulls_first(rule.split(" ")(0).trim)
              } else {
                ordersColList += asc_nulls_last(rule.split(" ")(0).trim)
              }
            } else {
              ordersColList += asc(rule.split(" ")(0).trim)
            }
          } else {
            if (rule.toLowerCase.contains(" desc nulls")) {
              if (rule.toLowerCase.contains(" desc nulls first")) {
                ordersColList += desc_nulls_first(rule.split(" ")(0).trim)
              } else {
                ordersColList += desc_nulls_last(rule.split(" ")(0).trim)
              }
            } else {
              ordersColList += desc(rule.split(" ")(0).trim)
            }
          }
        }
        dataFrame.deduplicate(dedupType, dedupColList, ordersColList.toList)
      } else {
        dataFrame.deduplicate(dedupType, dedupColList)
      }
      sortDataFrame
    }

    /**
     * Takes a JSON-like list of "column direction" rules and sorts by them, using the same
     * direction rules as getDedupSortedDataFrame.
     */
    def getOrderByDataFrame(input: String) = {
      val outputOrderList = new ListBuffer[org.apache.spark.sql.Column]()
      // The input is split on commas, then the list brackets and quotes are stripped from each
      // piece. For example, ["a asc", "b desc"] splits into ["a asc" and "b desc"], which become
      // "a asc" and "b desc".
      val colOrderList    = (input.split(',').map(_.trim) map (e => if(e.startsWith("[")) e.substring(2,e.length-1) else if(e.endsWith("]")) e.substring(1,e.length-2) else e.replace("\"", ""))).map(_.trim)

      for (rule <- colOrderList) {
        if (rule.toLowerCase.contains(" asc")) {
          if (rule.toLowerCase.contains(" asc nulls")) {
            if (rule.toLowerCase.contains(" asc nulls first")) {
              outputOrderList += asc_nulls_first(rule.split(" ")(0).trim)
            } else {
              outputOrderList += asc_nulls_last(rule.split(" ")(0).trim)
            }
          } else {
            outputOrderList += asc(rule.split(" ")(0).trim)
          }
        } else {
          if (rule.toLowerCase.contains(" desc nulls")) {
            if (rule.toLowerCase.contains(" desc nulls first")) {
              outputOrderList += desc_nulls_first(rule.split(" ")(0).trim)
            } else {
              outputOrderList += desc_nulls_last(rule.split(" ")(0).trim)
            }
          } else {
            outputOrderList += desc(rule.split(" ")(0).trim)
          }
        }
      }

      dataFrame.orderBy(outputOrderList: _*)
    }

    /**
     * aggregateColumns.head needs at least one aggregate expression, because agg takes its first
     * column separately from the rest.
     */
    def getAggregatedDataFrame(groupByRules: String, aggregateRules: String): DataFrame = {

      val aggregateColumns = getInnerColumnsWithAlias(aggregateRules)

      dataFrame.groupBy(getInnerColumnsWithAlias(groupByRules): _*).agg(aggregateColumns.head, aggregateColumns.tail: _*)
    }

    /**
     * Returns (rows where the condition is true, rows where it is false). A row whose condition
     * evaluates to null falls into neither, because NOT null is also null under SQL logic.
     */
    def getFilterDataFrame(filter: String) = {
      val out0 = dataFrame.filter(convertToConditionExpression(filter))
      val out1 = dataFrame.filter(!convertToConditionExpression(filter))

      (out0, out1)
    }

    /**
     * The sides are aliased "left" and "right", so the condition and the select expressions can
     * qualify columns, as in left.id = right.id.
     */
    def getJoinDataFrame(right: DataFrame, joinCondition: String, joinType: String, joinExpression: String) = {
      dataFrame
        .as("left")
        .join(right.as("right"), convertToConditionExpression(joinCondition), joinType)
        .select(getInnerColumnsWithAlias(joinExpression): _*)
    }

    /**
     * Reformats each side, joins them, then derives three outputs from the same joined plan: the
     * filtered and reformatted join result, and the left and right unused records chosen by their
     * own filter conditions. The join is planned into each output that gets evaluated.
     */
    def getJoinWithUnusedPortDataFrames(right:                DataFrame,
                                        reformatLeftExpression:   String,
                                        reformatRightExpression:  String,
                                        joinCondition:            String,
                                        joinType:                 String,
                                        joinExpression:           String,
                                        unusedFilterLeft:         String,
                                        unusedFilterRight:        String,
                                        unusedReformatLeft:       String,
                                        unusedReformatRight:      String,
                                        joinFilter:               String,
                                        joinReformat:             String) = {

      val df_reformat_0 = dataFrame.select(getInnerColumnsWithAlias(reformatLeftExpression): _*)
      val df_reformat_1 = right.select(getInnerColumnsWithAlias(reformatRightExpression): _*)

      val df_join = df_reformat_0
        .as("left")
        .join(df_reformat_1.as("right"), convertToConditionExpression(joinCondition), joinType)
        .select(getInnerColumnsWithAlias(joinExpression): _*)

      // Which joined rows count as unused is decided entirely by unusedFilterLeft. It is typically
      // a null test on the right side after an outer join, though the code places no such limit.
      val df_unused_0 = df_join
        .filter(convertToConditionExpression(unusedFilterLeft))
        .select(getInnerColumnsWithAlias(unusedReformatLeft): _*)

      val df_unused_1 = df_join
        .filter(convertToConditionExpression(unusedFilterRight))
        .select(getInnerColumnsWithAlias(unusedReformatRight): _*)

      val df_join_final = df_join
        .filter(convertToConditionExpression(joinFilter))
        .select(getInnerColumnsWithAlias(joinReformat): _*)

      (df_join_final, df_unused_0, df_unused_1)
    }

    /**
     * Builds c1 || c2 || ... recursively. An empty list yields false, so a filter built from no
     * values keeps no rows.
     */
    private def generateOrOfColumns(columns: List[Column]): Column =
      columns match {
        case head :: Nil  => head
        case head :: tail => head || generateOrOfColumns(tail)
        case Nil          => lit(false)
      }

    /**
     * Builds col = value for every column, taking each column's value at the same index, joined
     * with &&. For example, at index 1 with columns a,b and values a:[1,2], b:[x,y], this gives a
     * = 2 && b = y. An empty column list gives true.
     */
    private def generateAndOfColumns(columnValues: scala.collection.mutable.Map[String, List[Any]], columnList: List[String], index: Int): Column =
      columnList match {
        case head :: Nil  => col(head) === lit(columnValues(head)(index))
        case head :: tail => col(head) === lit(columnValues(head)(index)) && generateAndOfColumns(columnValues, tail, index)
        case Nil          => lit(true)
      }

    /**
     * Joins the given conditions with && from left to right. It is used to build the multi-key
     * equality condition in takeInnerJoin.
     */
    private def generateAndOfColumns(columnList: List[Column]): Column = columnList match {
      case head :: Nil  => head
      case head :: tail => head && generateAndOfColumns(tail)
      case Nil          => ???
    }

    /**
     * Maps only five Spark types to Scala names, and throws for any other type. Every column
     * listed for collectDataFrameColumnsToApplyFilter must therefore be one of them.
     */
    private def getScalaTypeFromSparkType(columnType: DataType): String =
      columnType match {
        case _: StringType  => "String"
        case _: IntegerType => "Int"
        case _: DoubleType  => "Double"
        case _: BooleanType => "Boolean"
        case _: LongType    => "Long"
        case _ => throw new Exception("Spark Type not known " + columnType)
      }

    /**
     * Keeps the rows of this frame whose values in columnList match, as a whole tuple, some row of
     * filterSourceDataFrame. The source is collected to the driver and written into the plan as
     * literals, so its size directly sets the size of the filter expression.
     */
    @Py4JWhitelist
    def collectDataFrameColumnsToApplyFilter(columnList: List[String], filterSourceDataFrame: DataFrame): DataFrame = {

      // Names in columnList that are missing from the source schema have no entry here, so the
      // lookup on the next statement throws for them.
      val columnDataTypeMap: Map[String, String] = filterSourceDataFrame.schema.fields
        .filter(x => columnList.contains(x.name))
        .map(x => (x.name, getScalaTypeFromSparkType(x.dataType)))
        .toMap

      val columnTypeList: List[String] = columnList.map(x => columnDataTypeMap(x))

      val columnValues = scala.collection.mutable.Map[String, List[Any]]()

      // Each column's values are appended in row order, so index i of every list belongs to source
      // row i. That alignment is what generateAndOfColumns relies on.
      for (x <- filterSourceDataFrame.select(columnList.map(col): _*).collect) {
        for (col <- columnList.zip(columnTypeList)) {
          val value = col._2 match {
            case "String"  => x.getAs[String](col._1)
            case "Int"  => x.getAs[Int](col._1)
            case _      => x.getAs[Any](col._1)
          }

          if (columnValues.contains(col._1)) {
            val valList = columnValues(col._1)
            columnValues.put(col._1, valList :+ value)
          } else {
            columnValues.put(col._1, List(value))
          }
        }
      }

      // The first column's list length equals the number of source rows. With an empty source it
      // is empty, and the final filter becomes false.
      val colList = if (columnValues.contains(columnList.head)) {
        columnValues(columnList.head)
      } else {
        List()
      }

      // map on a List runs in order and eagerly, so index moves from 0 to n-1 in step with the
      // source rows. For rows (1,x),(2,y) over columns a,b the filter is (a=1 && b=x) || (a=2 &&
      // b=y). A null value never matches, because equality with null is null.
      var index = -1

      val dfFilter = generateOrOfColumns(
        colList.map(x => {
          index = index + 1
          generateAndOfColumns(columnValues, columnList, index)
        })
      )

      dataFrame.filter(dfFilter)

    }

    /**
     * Takes plain column names as a Java list, for Py4J callers, and keeps the default orderBy of
     * lit(1).
     */
    def deduplicateFromColumnNames(typeToKeep: String, groupByColumns: java.util.ArrayList[String]): DataFrame = {
      deduplicate(typeToKeep,groupByColumns.asScala.toList.map(colName=>col(colName)))
    }

    /**
     * typeToKeep picks one of four strategies: "any", "first", "last" or "unique-only". Any other
     * value is not matched and raises a scala.MatchError. The helper columns row_number and count
     * replace any input columns of the same name, and are then dropped.
     */
    @Py4JWhitelist
    def deduplicate(
                     typeToKeep:       String,
                     groupByColumns:   List[Column] = List(lit(1)),
                     orderByColumns:   List[Column] = List(lit(1))
                   ): DataFrame = {

      // Running frame used for row_number, the position of each row within its group.
      val window: WindowSpec = Window
        .partitionBy(groupByColumns: _*)
        .orderBy(orderByColumns: _*)
        .rowsBetween(Window.unboundedPreceding, Window.currentRow)

      // Whole-partition frame, so count("*") gives the full group size on every row.
      val windowForCount: WindowSpec = Window
        .partitionBy(groupByColumns: _*)
        .orderBy(orderByColumns: _*)
        .rowsBetween(Window.unboundedPreceding, Window.unboundedFollowing)
      typeToKeep match {
        case "any" =>
          // When no real grouping is given, every column is used, so only exact duplicate rows are
          // removed. Otherwise the column expressions are turned into names through toString,
          // which is the column name for plain col references.
          val columns = if (groupByColumns.isEmpty || groupByColumns == List(lit(1))) {
            dataFrame.columns.toList // We want to have exactly one row for any occurrence of unique row, that's why deduplicate on the full column list
          } else {
            groupByColumns
          }
          dataFrame.dropDuplicates(columns.map(_.toString()))
        case "first" =>
          // Keeps the first row of each group under orderByColumns. With the default order of
          // lit(1), which row that is has no set rule.
          val dataFrameWithRowNumber = dataFrame.withColumn("row_number", row_number().over(window))
          dataFrameWithRowNumber
            .filter(col("row_number") === lit(1))
            .drop("row_number")
        case "last" =>
          // The last row is the one whose position equals the group size. For a group of 3, the
          // row with row_number 3 is kept.
          val dataFrameWithRowNumber = dataFrame
            .withColumn("row_number", row_number().over(window))
            .withColumn("count", count("*").over(windowForCount))
          dataFrameWithRowNumber
            .filter(col("row_number") === col("count"))
            .drop("row_number")
            .drop("count")
        case "unique-only" =>
          // Keeps only groups of size 1. Every row of a duplicated key is removed.
          val dataFrameWithCount = dataFrame
            .withColumn("count", count("*").over(windowForCount))
          dataFrameWithCount
            .filter(col("count") === lit(1))
            .drop("count")
      }
    }

    /**
     * Expands each input row into several rows. With lengthExpression, an index column named alias
     * is filled from generate_sequence(0, length - 1). Otherwise finishedExpression is added and
     * rows meeting finishedCondition are removed. Running sums are then computed per original row,
     * and colsToSelect replaces the same-named columns.
     */
    @Py4JWhitelist
    def normalize(
                   lengthExpression:  Option[Column],
                   finishedExpression: Option[Column],
                   finishedCondition: Option[Column],
                   alias:             String,
                   colsToSelect:      List[Column],
                   tempWindowExpr:    Map[String, Column],
                   lengthRelatedGlobalExpressions:              Map[String,Column] = Map.empty,
                   normalizeRelatedGlobalExpressions:           Map[String,Column] = Map.empty,
                   sparkSession:      Option[SparkSession] = None
                 ): DataFrame = {

      // sequenceId is added only when a session is given. The previousLengthExpressions window
      // below needs it, so that block also requires sparkSession.
      var withGlobalExpressionDF = if(sparkSession.isDefined) dataFrame.zipWithIndex(0, 1, "sequenceId", sparkSession.get) else dataFrame

      lengthRelatedGlobalExpressions.foreach(exprWithAlias=>{
        withGlobalExpressionDF = withGlobalExpressionDF.withColumn(exprWithAlias._1, exprWithAlias._2)
      })

      // previousLengthExpressions collects lengthExpression from every earlier row by sequenceId,
      // excluding the current row. The window uses a single lit(1) partition, so all rows pass
      // through one partition.
      if(sparkSession.isDefined && lengthExpression.isDefined && normalizeRelatedGlobalExpressions.nonEmpty) {

        withGlobalExpressionDF = withGlobalExpressionDF.withColumn("lengthExpression", lengthExpression.get)

        withGlobalExpressionDF = withGlobalExpressionDF.withColumn(
          "previousLengthExpressions",
          collect_list(col("lengthExpression"))
            .over(
              Window.partitionBy(lit(1)).orderBy(col("sequenceId")).rowsBetween(Window.unboundedPreceding, -1)
            )
        )

      }

      // The None branch calls finishedExpression.get and finishedCondition.get. If
      // lengthExpression is None, both must be given, or get throws NoSuchElementException.
      val dataset = lengthExpression match {
        case Some(expression) =>
          val dataFrameWithLengthExpr = withGlobalExpressionDF
            .select(
              col("*"),
              explode(generate_sequence(lit(0), expression - lit(1))).as(alias)
            )

          dataFrameWithLengthExpr
        case None =>
          val dataFrameWithFinishedExpr = withGlobalExpressionDF
            .select(col("*"), finishedExpression.get)
          dataFrameWithFinishedExpr
            .filter(!finishedCondition.get)
      }

      var duplicatedDF = dataset

      normalizeRelatedGlobalExpressions.foreach(exprWithAlias=>{
        duplicatedDF = duplicatedDF.withColumn(exprWithAlias._1, exprWithAlias._2)
      })

      // The window is partitioned by all of the original input columns, so each input row's
      // expanded rows form one partition, ordered by the generated alias column. Identical input
      // rows share a partition.
      val specs = Window
        .partitionBy(dataFrame.columns.head, dataFrame.columns.tail: _*)
        .orderBy(col(alias).asc)
        .rowsBetween(Window.unboundedPreceding, Window.currentRow)

      var windowDF = duplicatedDF

      // Each temporary expression becomes a running sum over the expanded rows up to the current
      // one, stored under its map key.
      tempWindowExpr.foreach(exprWithAlias => {
        windowDF = windowDF.withColumn(exprWithAlias._1, sum(exprWithAlias._2).over(specs))
      })

      // Collects the output names that colsToSelect will supply. A star claims every existing
      // column, so the result then holds exactly what colsToSelect expands to. Unnamed expressions
      // are only logged and are added without removing anything.
      val aliases = colsToSelect.flatMap(column =>
        column.expr match {
          case _: UnresolvedStar      => windowDF.columns.toList
          case ex: NamedExpression => List(ex.name)
          case _ =>
            logger.warn(s"Normalize missing support for column: $column")
            List()

      })

      // Columns not claimed by colsToSelect come first, then the colsToSelect expressions, so a
      // same-named selection replaces the existing column.
      val columnsToShow = windowDF.columns.filterNot(aliases.contains).map(x => col(x)) ++ colsToSelect
      windowDF.select(columnsToShow: _*)
    }

    /**
     * Chunks each partition into arrays of at most windowSize rows, in a single "rows" column.
     * Groups never cross partitions. For example, a partition of 5 rows with windowSize 2 yields
     * groups of 2, 2 and 1.
     */
    def grouped(windowSize: Int) = {
      val grouped: RDD[Row] = dataFrame.rdd.mapPartitions(_.grouped(windowSize).map(group => Row(group)))
      dataFrame.sparkSession.createDataFrame(grouped, StructType(Array(StructField("rows", ArrayType(dataFrame.schema), false))))
    }

    /**
     * Collapses each group to its last row under orderByColumns. denormalizeRecordExpression is
     * evaluated on every row before that filter, so a window-based expression can accumulate over
     * the whole group. The finalize map then shapes the output.
     */
    @Py4JWhitelist
    def denormalizeSorted(
                           groupByColumns:             List[Column] = List(lit(1)),
                           orderByColumns:             List[Column] = List(lit(1)),
                           denormalizeRecordExpression:    Column,
                           finalizeExpressionMap:          Map[String, Column],
                           inputFilter:                    Option[Column] = None,
                           outputFilter:                   Option[Column] = None,
                           denormColumnName:               String,
                           countColumnName:                String = "count"
                         ): DataFrame = {
      val window: WindowSpec = Window
        .partitionBy(groupByColumns: _*)
        .orderBy(orderByColumns: _*)
        .rowsBetween(Window.unboundedPreceding, Window.currentRow)

      val windowForCount: WindowSpec = Window
        .partitionBy(groupByColumns: _*)
        .orderBy(orderByColumns: _*)
        .rowsBetween(Window.unboundedPreceding, Window.unboundedFollowing)

      // The input filter runs before the windows, so excluded rows count neither in row_number nor
      // in the group size.
      val inputFilteredDF = if(inputFilter.isDefined) dataFrame.filter(inputFilter.get) else dataFrame

      val dataFrameWithRowNumber = inputFilteredDF
        .withColumn("row_number", row_number().over(window))
        .withColumn(countColumnName, count("*").over(windowForCount))

      // Keeping row_number == count leaves exactly one row per group: the last one under the
      // ordering.
      val dataframeWithDenormalizedRows = dataFrameWithRowNumber
        .withColumn(denormColumnName, denormalizeRecordExpression)
        .filter(col("row_number") === col(countColumnName))
        .drop("row_number")

      // An entry with an empty key is selected without an alias, so its own name stands. Map
      // iteration order sets the output column order.
      val output = dataframeWithDenormalizedRows
        .select(finalizeExpressionMap.map(x =>
          if (x._1.isEmpty)
            x._2
          else
            x._2.as(x._1)).toList: _*)

      // outputFilter sees only the finalized columns. Dropping countColumnName afterwards only
      // matters if the finalize map selected it.
      val finalOutput = if(outputFilter.isDefined) output.filter(outputFilter.get) else output

      finalOutput.drop(countColumnName)
    }

    /**
     * Treats each value of inputColumn as text holding many records. It splits on recordSeparator,
     * which split reads as a regular expression, gives each record its own row, and then spreads
     * its fields into the named columns. The result keeps only those named columns.
     */
    @Py4JWhitelist
    def readSeparatedValues(inputColumn: Column, outputSchemaColumns: List[String], recordSeparator: String, fieldSeparator: String) = {
      val explodedDF = dataFrame.select(explode(split(inputColumn, recordSeparator)).as("row"))
      val splitColDF = explodedDF.select(splitIntoMultipleColumnsUdf(col("row"), lit(fieldSeparator), lit(outputSchemaColumns.size)).as("splitCol"))
      var finalDF = splitColDF
      var index = -1
      for (column <- outputSchemaColumns) {
        index = index + 1
        // Position i of the split array becomes the i-th name in outputSchemaColumns. getItem on a
        // missing position yields null.
        finalDF = finalDF.withColumn(column, col("splitCol").getItem(index))
      }
      finalDF.drop("splitCol")
    }

    /**
     * Renames columns, ignoring case, to the spelling used in columnNames. For example, a
     * DataFrame column "CUST_ID" becomes "cust_id" when the schema lists "cust_id". Columns not in
     * the schema keep their names. Where two names differ only in case, toMap keeps the last one.
     */
    @Py4JWhitelist
    def syncDataFrameColumnsWithSchema(columnNames: Seq[String]): DataFrame = {
      val normalizedDFColumnsMap: Map[String, String] = dataFrame.columns.map(x => (x.toLowerCase, x)).toMap

      val normalizedSchemaColumnsMap: Map[String, String] = columnNames.map(x => (x.toLowerCase(), x)).toMap

      // Keeps only the pairs whose spelling actually changes, so an empty map means no select is
      // needed.
      val dfColumnToSchemaColumnMap = normalizedDFColumnsMap
        .map(entry => (entry._2, normalizedSchemaColumnsMap.getOrElse(entry._1, entry._2)))
        .filter(entry => !(entry._2 == entry._1))

      val out = if (dfColumnToSchemaColumnMap.isEmpty) {
        dataFrame
      } else {
        dataFrame.select(dataFrame.columns.map(x => col(x.toString).as(dfColumnToSchemaColumnMap.getOrElse(x, x))): _*)
      }

      // A schema column named "newline", in any case, is filled with a constant "\n" under the
      // schema's spelling, whether or not the DataFrame had it.
      if (normalizedSchemaColumnsMap.contains("newline")) {
        out.withColumn(normalizedSchemaColumnsMap("newline"), lit("\n"))
      } else {
        out
      }
    }

    /**
     * Adds a non-nullable Long column as the first column. It holds startValue + position *
     * incrementBy, where position is the RDD zipWithIndex position across partitions in order.
     * With start 1 and step 1, the rows get 1, 2, 3 and so on.
     */
    @Py4JWhitelist
    def zipWithIndex(startValue: Long = 0, incrementBy: Long = 1, indexColName: String, sparkSession: SparkSession): DataFrame = {
      //create an rdd of row with index
      val rddWithIndex: RDD[Row] = dataFrame.rdd.zipWithIndex.mapPartitions(iter => new Iterator[Row] {
        override def hasNext: Boolean = iter.hasNext

        override def next(): Row = {
          val nextVal = iter.next
          // For example, with startValue 100 and incrementBy 10, the third row (position 2) gets
          // 120.
          val indexNew: Long = (nextVal._2 * incrementBy) + startValue
          Row.fromSeq(indexNew +: nextVal._1.toSeq)
        }
      }, preservesPartitioning = true)

      //create schema by adding Index column in the schema
      val modifiedSchema: StructType = StructType(StructField(indexColName, LongType, nullable = false) +: dataFrame.schema.fields)

      //create new dataframe using new rdd and modified schema
      sparkSession.createDataFrame(rddWithIndex, modifiedSchema)
    }

    /**
     * Unpivots the non-pivot columns. Each input row yields one row per non-pivot column, holding
     * the pivot values, that column's name under nameField and its value under valueField. For
     * example, row (id=1, a=5, b=7) with pivot id gives (1,"a",5) and (1,"b",7).
     */
    @Py4JWhitelist
    def metaPivot(pivotColumns: Seq[String], nameField: String, valueField: String, sparkSession: SparkSession): DataFrame = {

      val (pivotColumnFieldsSchema, otherFieldSchema) = dataFrame.schema.fields.partition(field => pivotColumns.contains(field.name))

      // The value column takes its type and nullability from the first non-pivot field. All
      // non-pivot columns must share that type, and at least one must exist, or head throws.
      val outputSchema = StructType(pivotColumnFieldsSchema ++
        Array(StructField(nameField, StringType, nullable = false), StructField(valueField, otherFieldSchema.head.dataType, otherFieldSchema.head.nullable)))

      val pivotRdd = dataFrame.rdd.flatMap(row => {
        val pivotValues = pivotColumns.map(col => row.get(row.fieldIndex(col)))

        otherFieldSchema.map(field => {
          Row.fromSeq(pivotValues ++ List(field.name, row.get(row.fieldIndex(field.name))))
        })
      })

      sparkSession.createDataFrame(pivotRdd, outputSchema)
    }

    /**
     * Renames the selected columns by running userExpression as SQL over a one-column table of
     * their names. For example, upper(column_name) turns "id" into "ID". Renamed columns come
     * first in the output, then the untouched ones.
     */
    @Py4JWhitelist
    def evaluate_expression(userExpression: String, selectedColumnNames: List[String], spark: SparkSession): DataFrame = {

      // Only selected names that exist in the frame are included, in the frame's column order.
      val dfColumns = spark.implicits.localSeqToDatasetHolder(dataFrame.columns.filter(x => selectedColumnNames.contains(x)).toSeq)(spark.implicits.newStringEncoder)
        .toDF("column_name")

      val newColumns = dfColumns.withColumn("new_column_name", expr(userExpression))
        .collect()
        .map(row => (row.getString(0), row.getString(1)))
        .toList

      val remainingColumns = dataFrame.columns
        .filterNot(colName => selectedColumnNames.contains(colName))
        .map(colName => col(colName))
        .toList

      val renamedColumnsList = newColumns.map {
        case (oldColumn, newColumn) => col(oldColumn).as(newColumn)
      }

      dataFrame.select(renamedColumnsList ++ remainingColumns: _*)
    }

    /**
     * Collects every row to the driver and runs each row's expression text as its own SELECT, one
     * Spark query per row. The results are stored as strings, and a null result stays null.
     */
    @Py4JWhitelist
    def evaluateExpressionColumn(expressionColumn: String, evaluatedColumn: String, spark: SparkSession): DataFrame = {

      val rows = dataFrame.collect()
      val evaluatedResults = rows.map { row =>
        val exprStr = row.getAs[String](expressionColumn)
        // The expression is placed directly into the SQL text, so it must be a valid SELECT-list
        // expression on its own. It cannot refer to the row's other columns.
        val result = spark.sql(s"SELECT $exprStr AS result")
        Option(result.first().get(0)).map(_.toString).orNull
      }

      // Add the evaluated results as a new column to the DataFrame
      val resultsSeq = rows.zip(evaluatedResults).map {
        case (row, result) => Row.fromSeq(row.toSeq :+ result)
      }

      val schema = dataFrame.schema.add(evaluatedColumn, StringType)
      spark.createDataFrame(spark.sparkContext.parallelize(resultsSeq), schema)
    }


    /**
     * Rewrites each selected column with a shared expression template and names it prefix + name +
     * suffix. The original selected columns are always dropped, even when the new name differs.
     * castDataType, if given, is applied to every result.
     */
    @Py4JWhitelist
    def apply_expression(
                          userExpression:         String,
                          selectedColumnNames:    List[String],
                          castDataType:           Option[DataType] = None,
                          addPrefix:              String = "",
                          addSuffix:              String = "",
                          spark:                  SparkSession
                        ): DataFrame = {
      val newSelectExpressions = selectedColumnNames.map(colName => {
        val targetColumnName = s"$addPrefix$colName$addSuffix"
        // Text replacement with "column_name" done first. For column "city", concat(column_name,
        // ':', column_value) becomes concat('city', ':', city).
        val replacedExpression = userExpression
          .replace("column_name", s"'$colName'")
          .replace("column_value", colName)

        castDataType match {
          case Some(value) => expr(replacedExpression).cast(value).as(targetColumnName)
          case None        => expr(replacedExpression).as(targetColumnName)
        }
      })

      val remainingColumns = dataFrame.columns
        .filterNot(colName => selectedColumnNames.contains(colName))
        .map(colName => col(colName))
        .toList

      dataFrame.select(newSelectExpressions ++ remainingColumns: _*)
    }

    /**
     * Inner-joins on equality of every natural key and keeps all left columns, taking surrogateKey
     * from the right side. A surrogateKey column already on the left is replaced. The temporary
     * right_ alias keeps the two same-named columns apart until then.
     */
    private def takeInnerJoin(rightDF: DataFrame, naturalKeys: List[String], surrogateKey: String): DataFrame = {
      val leftAlias  = dataFrame.as("left")
      val rightAlias = rightDF.as("right")
      val joinCondition: Column = generateAndOfColumns(
        naturalKeys.map(colName=>col("left." + colName) === col("right." + colName))
      )
      val dfJoin = leftAlias.join(rightAlias, joinCondition, "inner")
      dfJoin
        .select(col("left.*"), col("right." + surrogateKey).as("right_" + surrogateKey))
        .withColumn(surrogateKey, col("right_" + surrogateKey))
        .drop("right_" + surrogateKey)
    }

    /**
     * Gives every distinct natural-key combination a new sequential key from
     * surrogateKeyStartValue. Returns the key table, the input rows tagged with their keys, and an
     * empty "old" frame that has newDF's schema.
     */
    private def generateSurrogateKeyForAllInputRecords(naturalKeys: List[String],
                                               surrogateKey: String,
                                               surrogateKeyStartValue: Long,
                                               spark: SparkSession): (DataFrame, DataFrame, DataFrame) = {

      val firstDF = dataFrame
        .select(naturalKeys.head, naturalKeys.tail: _*)
        .distinct()
        .zipWithIndex(surrogateKeyStartValue, 1, surrogateKey, spark)

      val newDF = takeInnerJoin(firstDF, naturalKeys, surrogateKey)

      // lit(false) keeps newDF's schema while guaranteeing no rows.
      val oldDF = newDF.filter(lit(false))

      (firstDF, newDF, oldDF)
    }

    /**
     * Generates keys only for natural-key combinations not already in keyDF. newDF holds the input
     * rows with those new keys. oldDF, if requested, holds input rows matched to their existing
     * keys from keyDF.
     */
    private def generateSurrogateKeyDiscardingOldKeys(keyDF: DataFrame,
                                                      naturalKeys: List[String],
                                                      surrogateKey: String,
                                                      surrogateKeyStartValue: Long,
                                                      computeOldPortOutput: Boolean,
                                                      spark: SparkSession): (DataFrame, DataFrame, DataFrame) = {
      // except is a set difference on the natural-key columns only, so a combination present in
      // keyDF never gets a second key.
      val firstDF = dataFrame
        .select(naturalKeys.head, naturalKeys.tail: _*)
        .distinct()
        .except(keyDF.select(naturalKeys.head, naturalKeys.tail: _*).distinct())
        .zipWithIndex(surrogateKeyStartValue, 1, surrogateKey, spark)

      val newDF = takeInnerJoin(firstDF, naturalKeys, surrogateKey)

      // keyDF is deduplicated as a whole row before the join. If one natural key appears with two
      // different surrogate keys, the matching input row comes out twice.
      val oldDF =
        if (computeOldPortOutput)
          takeInnerJoin(keyDF.distinct(), naturalKeys, surrogateKey)
        else
          newDF.filter(lit(false))

      (firstDF, newDF, oldDF)

    }

    /**
     * Pairs the two frames row by row, by position, using zipWithIndex ids. It counts pairs that
     * are missing on one side or that do not compare equal, and throws once that count exceeds
     * limit. For example, 10 rows against 12 gives at least 2 mismatches.
     */
    @Py4JWhitelist
    def compareRecords(otherDataFrame: DataFrame,
                       componentName:  String,
                       limit:          Int,
                       spark:          SparkSession
                      ) = {
      val df1 = dataFrame.zipWithIndex(0, 1, "id", spark)
      val df2 = otherDataFrame.zipWithIndex(0, 1, "id", spark)
      val left = df1.select(
        df1.schema.fields.map(field => col(field.name).as(s"left_${field.name}")): _*
      )
      val right = df2.select(
        df2.schema.fields.map(field => col(field.name).as(s"right_${field.name}")): _*
      )
      // A full outer join on position makes rows present on only one side appear with a null id on
      // the other side.
      val joidDF = left.join(right, col(s"right_id") === col(s"left_id"), "outer")

      val mismatchCountDF = joidDF.filter(
        col(s"right_id").isNull || col(s"left_id").isNull || !schemaRowCompareResult(
          StructType(joidDF.schema.fields.filter(_.name.startsWith("left_"))),
          StructType(joidDF.schema.fields.filter(_.name.startsWith("right_")))
        )
      )
      val mismatchCount = mismatchCountDF.count()
      // The check is strictly greater than, so exactly limit mismatches still pass and return the
      // one-row summary.
      if( mismatchCount > limit) {
        throw new Exception("Number of mismatches in compare records component " + componentName + " greater than " + limit + " limit. Hence exiting Workflow")
      }
      spark.implicits.localSeqToDatasetHolder(Seq("Total Number of mismatched record is " + mismatchCount))(spark.implicits.newStringEncoder).toDF("result")
    }

    /**
     * New keys continue from the current maximum key in keyDF: with a maximum of 41, new keys
     * start at 42, and an empty keyDF starts them at 1. The override names the key column when
     * keyDF calls it something else.
     */
    @Py4JWhitelist
    def generateSurrogateKeys(keyDF:                   DataFrame,
                              naturalKeys:             List[String],
                              surrogateKey:            String,
                              overrideSurrogateKeys:   Option[String],
                              computeOldPortOutput:    Boolean = false,
                              spark:                   SparkSession
                             ): (DataFrame, DataFrame, DataFrame) = {
      // Compute the max surrogate value in the keyDF input
      val keyTableSurrogateKey = overrideSurrogateKeys.getOrElse(surrogateKey)
      assert(
        keyDF.columns.contains(keyTableSurrogateKey),
        s"surrogate_key $keyTableSurrogateKey not found in key input port"
      )
      // rdd.isEmpty runs a job on keyDF only to decide whether max can be read.
      val surrogateKeyStartValue = if (!keyDF.rdd.isEmpty) {
        keyDF
          .select(max(col(keyTableSurrogateKey.toString)))
          .collect()(0)
          .getAs[Number](0).longValue
      } else 0

      // Handle new keys
      // and old key updates appropriately
      val naturalKeySet = naturalKeys.toSet
      // If keyDF has every natural-key column, existing keys are reused and only unseen
      // combinations are numbered. Otherwise every input combination gets a new key.
      if (keyDF.columns.filter(naturalKeySet).length == naturalKeys.length)
        generateSurrogateKeyDiscardingOldKeys(
          keyDF,
          naturalKeys,
          keyTableSurrogateKey,
          surrogateKeyStartValue + 1,
          computeOldPortOutput,
          spark
        )
      else {
        generateSurrogateKeyForAllInputRecords(
          naturalKeys,
          keyTableSurrogateKey,
          surrogateKeyStartValue + 1,
          spark
        )
      }
    }

    /**
     * Builds a log table of one "start" row, optional per-row events, optional final events
     * computed per input row, and one "finish" row. All share the columns node, timestamp,
     * component, subcomponent, event_type and event_text, plus any extra columns.
     */
    @Py4JWhitelist
    def generateLogOutput(
      componentName:            String,
      subComponentName:         String = "",
      perRowEventTypes:         Option[Column] = None,
      perRowEventTexts:         Option[Column] = None,
      inputRowCount:            Long = 0,
      outputRowCount:           Option[Long] = Some(0),
      finalLogEventType:        Option[Column] = None,
      finalLogEventText:        Option[Column] = None,
      finalEventExtraColumnMap: Map[String, Column] = Map.empty,
      sparkSession:             SparkSession
    ): DataFrame = {

      // The first timestamp is taken here for the start row. It is taken again below, and that
      // second value is shared by the finish row and the final events.
      var currentTime =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").format(LocalDateTime.now())

      import sparkSession.implicits._

      val startEventDF = Seq((InetAddress.getLocalHost.getHostName, currentTime, componentName, subComponentName, "start", "NA")).toDF(
        "node",
        "timestamp",
        "component",
        "subcomponent",
        "event_type",
        "event_text"
      )

      currentTime =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").format(LocalDateTime.now())
      val finishDF = Seq((InetAddress.getLocalHost.getHostName, currentTime, componentName, subComponentName, "finish", inputRowCount))
        .toDF("node", "timestamp", "component", "subcomponent", "event_type", "event_text")

      // The finish text reports inputRowCount both as records read and as records written, and
      // outputRowCount, or 0 when None, as records rejected.
      var finishWithCountDF = finishDF
        .withColumn(
          "event_text",
          concat(
            lit("\n              "),
            col("event_text"),
            lit(" records read"),
            lit("\n              "),
            col("event_text"),
            lit(" records written"),
            lit("\n              "),
            lit(outputRowCount.getOrElse(0)),
            lit(" records rejected")
          )
        )

      // Per-row events exist only when both types and texts are given. zip_eventInfo_arrays pairs
      // them up, and explode yields one log row per pair.
      val mergedDF =
        if (perRowEventTexts.isDefined && perRowEventTypes.isDefined) {
          val eventInfoDF = dataFrame.select(
            lit(InetAddress.getLocalHost.getHostName).as("node"),
            to_timestamp(current_timestamp(), "yyyy-MM-dd HH:mm:ss.SSS").as("timestamp"),
            lit(componentName).as("component"),
            lit(subComponentName).as("subcomponent"),
            explode(zip_eventInfo_arrays(perRowEventTypes.get, perRowEventTexts.get))
              .as("eventInfo")
          )
          val eventLogOutDF = eventInfoDF.select(
            col("node"),
            col("timestamp"),
            col("component"),
            col("subcomponent"),
            getFieldFromStructByPosition(col("eventInfo"), 1).as("event_type"),
            getFieldFromStructByPosition(col("eventInfo"), 2).as("event_text")
          )
          unionAll(startEventDF, eventLogOutDF)
        } else {
          startEventDF
        }

      var mergedDF2 = mergedDF
      // The start and per-row rows, and the finish row, get the extra columns as null strings, so
      // that all unioned frames have the same column count as the final-event rows that carry real
      // values.
      if(finalEventExtraColumnMap.nonEmpty) {
        //add extra columns to start, finish or other rows if the caller has specified
        val extraCol = finalEventExtraColumnMap.map{
          case (colName, _) => lit(null).cast(StringType).as(colName)
        }.toList

        finishWithCountDF = finishWithCountDF.select(
          col("*") :: extraCol: _*
        )

        mergedDF2 = mergedDF2.select(
          col("*") :: extraCol: _*
        )
      }

      // Final events need both type and text. They are evaluated per input row, with the extra
      // column expressions appended in map order.
      if (finalLogEventText.isDefined && finalLogEventType.isDefined) {
        val columns = lit(InetAddress.getLocalHost.getHostName).as("node") ::
          lit(currentTime).as("timestamp") ::
          lit(componentName).as("component") ::
          lit(subComponentName).as("subcomponent") ::
          finalLogEventType.get.as("event_type") ::
          finalLogEventText.get.as("event_text") ::
          Nil
        val allColumns = columns ++ finalEventExtraColumnMap.map { case(name, expr) => expr.as(name)}.toList
        val additionalEventInfoDF = dataFrame.select(allColumns: _*)

        mergedDF2 = unionAll(mergedDF2, additionalEventInfoDF, finishWithCountDF)
      }else{
        mergedDF2 = unionAll(mergedDF2, finishWithCountDF)
      }

      // Rows with a null or blank type or text are dropped, so per-row events left empty
      // disappear. The start row survives because its text is "NA".
      mergedDF2.filter(
        col("event_type").isNotNull &&
          !is_blank(col("event_type")) &&
          col("event_text").isNotNull &&
          !is_blank(col("event_text"))
      )
    }

    /**
     * Collects the names in fileNameColumn and calls deleteDir on each, one by one, on the driver.
     * The wrapped DataFrame itself is not used.
     */
    def deleteMultipleFileContentInDataFrame(fileNameDF: DataFrame, fileNameColumn: String, spark: SparkSession): Unit =
      fileNameDF
          .select(col(fileNameColumn))
          .collect
          .foreach(x => deleteDir(x.getAs[String](fileNameColumn), spark))

    /**
     * Takes the output schema as Spark's JSON schema form. A JSON type that is not a struct fails
     * the cast to StructType.
     */
    @Py4JWhitelist
    def mergeMultipleFileContentInDataFrame(fileNameDF: DataFrame,
                                            spark: SparkSession,
                                            outputSchemaJson: String,
                                            delimiter: String,
                                            readFormat: String,
                                            joinWithInputDataframe: Boolean,
                                            ffSchema: Option[io.prophecy.libs.FFSchemaRecord]): DataFrame =
      mergeMultipleFileContentInDataFrame(
        fileNameDF,
        spark,
        DataType.fromJson(outputSchemaJson).asInstanceOf[StructType],
        delimiter,
        readFormat,
        joinWithInputDataframe,
        ffSchema
      )

    /**
     * Reads each file listed in fileNameDF, which needs String column fileName and Long column
     * tempId. It tags each file's rows with those values and unions them all. It can also
     * inner-join the result back to the wrapped frame on tempId.
     */
    def mergeMultipleFileContentInDataFrame(fileNameDF: DataFrame,
                                            spark: SparkSession,
                                            outputSchema: StructType,
                                            delimiter: String,
                                            _readFormat: String,
                                            joinWithInputDataframe: Boolean,
                                            _ffSchema: Option[io.prophecy.libs.FFSchemaRecord]
                                           ): DataFrame = {

      // fileNameDF is collected, so the list of files is fixed on the driver and each file becomes
      // its own read.
      val fileContentDFList =
        fileNameDF.collect().map { case row =>
          var readFormat = _readFormat
          val fileName     = row.getAs[String]("fileName")
          val index        = row.getAs[Long]("tempId")

          // The file extension wins over the requested format and turns off the fixed-format
          // schema. For example, "part.parquet" is read as parquet even when readFormat is "csv".
          val ffSchema =
            if (fileName.endsWith(".avro")) {
              readFormat = "avro"
              None
            } else if (fileName.endsWith(".parquet")) {
              readFormat = "parquet"
              None
            } else if (fileName.endsWith(".orc")) {
              readFormat = "orc"
              None
            } else if (fileName.endsWith(".json")) {
              readFormat = "json"
              None
            } else
              _ffSchema

          // The fixed-format path ignores readFormat. Otherwise an unknown format, including
          // "fixedFormat" without a schema, throws.
          val fileContentDF = if (ffSchema.isDefined) {
              spark.readFixedFile(ffSchema.get)(fileName)
            }
            else {
              readFormat match {
                case "csv" =>
                  spark.read
                    .option("header", false)
                    .schema(outputSchema)
                    .option("sep", delimiter)
                    .csv(fileName)

                case "txt" =>
                  spark.read
                    .schema(outputSchema)
                    .text(fileName)

                case "avro" =>
                  spark.read
                    .schema(outputSchema)
                    .format("avro")
                    .load(fileName)

                case "parquet" =>
                  spark.read
                    .schema(outputSchema)
                    .parquet(fileName)

                case "orc" =>
                  spark.read
                    .schema(outputSchema)
                    .orc(fileName)

                case "json" =>
                  spark.read
                    .schema(outputSchema)
                    .json(fileName)

                case _ =>
                  throw new Exception(s"$readFormat format not supported")
              }
            }

          fileContentDF
              .select(
                col("*"),
                lit(fileName).as("fileName"),
                lit(index).as("tempId")
              )
        }

      if (!fileContentDFList.isEmpty) {
        val mergedDF = unionAll(fileContentDFList: _*)
        // Both sides keep their own fileName and tempId columns, so the joined result holds two
        // columns of each name, told apart only by the read and in aliases.
        if(joinWithInputDataframe) {
          val read = mergedDF.as("read")
          val in = dataFrame.as("in")
          read.join(in, read("tempId") === in("tempId"), "inner")
        } else
          mergedDF
      } else
        // With no files listed, an empty frame is returned with the schema a read would have
        // produced, so later steps still resolve their columns.
        spark.createDataFrame(
          spark.sparkContext.emptyRDD[Row],
          StructType(
            outputSchema.fields ++ Array(
              StructField("fileName", StringType),
              StructField("tempId", LongType)
            )
          )
        )
    }

    /**
     * Parses the schema text with parseDML, derives the Spark schema from it, and passes the
     * parsed record on only for "fixedFormat". For other formats the record is used only for its
     * Spark schema.
     */
    @Py4JWhitelist
    def mergeMultipleFileContentInDataFrame(fileNameDF: DataFrame,
                                            spark: SparkSession,
                                            abinitioSchema: String,
                                            delimiter: String,
                                            readFormat: String,
                                            joinWithInputDataframe: Boolean
                                           ): DataFrame = {

      val ffSchema = parseDML(abinitioSchema, addHeader = false, merge = true).asInstanceOf[io.prophecy.libs.FFSchemaRecord]
      val sparkSchema = ffSchema.toSpark
      if(readFormat == "fixedFormat")
        mergeMultipleFileContentInDataFrame(fileNameDF, spark, sparkSchema, delimiter, readFormat, joinWithInputDataframe, Some(ffSchema))
      else
        mergeMultipleFileContentInDataFrame(fileNameDF, spark, sparkSchema, delimiter, readFormat, joinWithInputDataframe, None)
    }

    /**
     * A blank schema string means there is no fixed-format schema, and the write falls through to
     * formatType.
     */
    @Py4JWhitelist
    def writeToOutputFile(outputPath: String, ffSchemaString: String, formatType: String, delimiter: String): Unit = {
      val ffSchema = if(ffSchemaString.trim.nonEmpty)
        Some(DMLSchema.parse(ffSchemaString, keepConditions = true, keepIncludes = false, keepFunctionColumns = true).asInstanceOf[io.prophecy.libs.FFSchemaRecord])
      else
        None
      writeToOutputFile(outputPath, ffSchema, formatType, delimiter)
    }

    /**
     * Writes the whole frame to one path, always with Overwrite. A path ending in .avro, .parquet,
     * .orc or .json forces that format and drops the fixed schema.
     */
    def writeToOutputFile(outputPath: String, _ffSchema: Option[io.prophecy.libs.FFSchemaRecord], _formatType: String = "fixedFormat", delimiter: String = ","): Unit = {
      var ffSchema = _ffSchema
      var formatType = _formatType

      if (outputPath.endsWith(".avro")) {
        formatType = "avro"
        ffSchema = None
      } else if (outputPath.endsWith(".parquet")) {
        formatType = "parquet"
        ffSchema = None
      } else if (outputPath.endsWith(".orc")) {
        formatType = "orc"
        ffSchema = None
      } else if (outputPath.endsWith(".json")) {
        formatType = "json"
        ffSchema = None
      }

      // The fixed-format writer is used only when both the format and a schema are present.
      // "fixedFormat" without a schema reaches the match below and throws as unsupported.
      if (formatType == "fixedFormat" && ffSchema.isDefined)
        dataFrame.writeFixedFile(ffSchema.get)(outputPath, mode = SaveMode.Overwrite)
      else
        formatType match {

          case "csv" =>
            dataFrame.write
              .option("sep", delimiter)
              .mode(SaveMode.Overwrite)
              .csv(outputPath)

          case "txt" =>
            dataFrame.write
              .mode(SaveMode.Overwrite)
              .text(outputPath)

          case "avro" =>
            dataFrame.write
              .format("avro")
              .mode(SaveMode.Overwrite)
              .save(outputPath)

          case "parquet" =>
            dataFrame.write
              .mode(SaveMode.Overwrite)
              .parquet(outputPath)

          case "orc" =>
            dataFrame.write
              .mode(SaveMode.Overwrite)
              .orc(outputPath)

          case "json" =>
            dataFrame.write
              .mode(SaveMode.Overwrite)
              .json(outputPath)

          case _ => throw new Exception(s"$formatType format not supported")
        }
    }

    /**
     * Splits the frame by the value of fileColumnName and writes each group to the path that value
     * names, with Overwrite. For example, rows tagged "a.csv" and "b.parquet" produce one CSV
     * write and one Parquet write.
     */
    @Py4JWhitelist
    def breakAndWriteDataFrameForOutputFile(
      _outputColumns: Seq[String],
      fileColumnName: String,
      _format:        String,
      delimiter:      Option[String] = None,
      parsedSchema:   Option[io.prophecy.libs.FFSchemaRecord] = None,
      writeEmptyFiles: Boolean = true
    ) = {
      // Output columns follow the frame's order. If none of the requested names exist, every
      // column is written, including the file-name column.
      val intersectColumns = dataFrame.columns.toList.intersect(_outputColumns)
      val outputColumns = if(intersectColumns.isEmpty) dataFrame.columns.toList else intersectColumns

      // Distinct file names are collected to the driver, and each one then runs its own filter and
      // write job.
      val outputFiles = dataFrame.select(fileColumnName).distinct.collect

      for (index <- outputFiles.indices) {
        var format   = _format
        val fileName = outputFiles(index).getString(0)
        val outputDF = dataFrame
          .filter(col(fileColumnName) === lit(fileName))
          .select(outputColumns.head, outputColumns.tail:_*)

        if (fileName.endsWith(".avro"))
          format = "avro"
        else if (fileName.endsWith(".parquet"))
          format = "parquet"
        else if (fileName.endsWith(".orc"))
          format = "orc"
        else if (fileName.endsWith(".json"))
          format = "json"

        // The empty check uses head(1), so it scans only until one row is found, and only when
        // writeEmptyFiles is false.
        val mode = SaveMode.Overwrite

        // skip empty outputs unless empty files are requested
        if(writeEmptyFiles || !outputDF.head(1).isEmpty) {
          format match {
            case "parquet" =>
              outputDF.write
                .mode(mode)
                .parquet(fileName)
            case "orc" =>
              outputDF.write
                .mode(mode)
                .orc(fileName)
            case "json" =>
              outputDF.write
                .mode(mode)
                .json(fileName)
            case "txt" =>
              outputDF.write.mode(mode).text(fileName)
            case "fixedFormat" =>
              outputDF.writeFixedFile(parsedSchema.get)(fileName, mode = mode)
            case "avro" =>
              outputDF.write.format("avro").mode(mode).save(fileName)
            // Any unrecognized format, including "csv", is written as CSV, with a comma when no
            // delimiter is given.
            case _ => // CSV
              outputDF.write
                .mode(mode)
                .option("sep", delimiter.getOrElse(","))
                .csv(fileName)
          }
        }
      }
    }

    /**
     * The schema text supplies both the top-level output columns and the fixed-format record for
     * the shared split-and-write path.
     */
    @Py4JWhitelist
    def breakAndWriteDataFrameForOutputFileWithSchema(
      outputSchema:   String,
      fileColumnName: String,
      format:         String,
      delimiter:      Option[String] = None
    ) = {
      val parsedSchema     = DMLSchema.parse(outputSchema, keepConditions = true, keepFunctionColumns = true).asInstanceOf[io.prophecy.libs.FFSchemaRecord]
      val outputColumns    = getTopLevelColumns(Some(parsedSchema))
      breakAndWriteDataFrameForOutputFile(outputColumns, fileColumnName, format, delimiter, Some(parsedSchema))
    }

    /**
     * Keeps one row from each group of similar values in dedupColumnName and every row with no
     * similar partner. The result also carries the 1-based rowId column. Similarity is (longer
     * length - Levenshtein distance) / longer length, compared against threshold.
     */
    @Py4JWhitelist
    def fuzzyDedup(dedupColumnName: String, threshold: Double, sparkSession: SparkSession): DataFrame = {

      val rowId = "rowId"
      val representativeId = "representativeId"
      // rowId starts at 1 and identifies rows through the self-join and the later joins.
      val indexedDF = dataFrame.zipWithIndex(1, indexColName = rowId, sparkSession = sparkSession)

      object crossJoinWithSimilarity {
        def apply(in0: DataFrame, in1: DataFrame, rowId: String, dedupColumnName: String): DataFrame = {
          val levenshteinDistance = functions.levenshtein(col(s"in0.$dedupColumnName"), col(s"in1.$dedupColumnName"))

          val bigger = array_max(array(length(col(s"in0.$dedupColumnName")), length(col(s"in1.$dedupColumnName"))))

          // For example, "smith" against "smyth" gives lengths 5 and 5, distance 1, and (5 - 1) /
          // 5 = 0.8. A null value gives a null score, which fails the threshold, so that row
          // counts as non-similar.
          val similarity = (bigger - levenshteinDistance) / bigger

          // Every ordered pair of distinct rows is scored, so the work grows with the square of
          // the row count.
          in0.as("in0")
            .crossJoin(in1.as("in1"))
            .where(col(s"in0.$rowId") =!= col(s"in1.$rowId"))
            .select(
              similarity.as("similarityScore"),
              col(s"in1.$rowId").as(s"right_$rowId"),
              col("in0.*")
            )
        }
      }

      object filterBySimilarityScore {
        def apply(in: DataFrame, threshold: Double): DataFrame = in.filter(col("similarityScore") > lit(threshold))
      }

      object findRepresentativeIds {
        /**
         * For each row, the representative is the smallest rowId among its similar partners,
         * together with its best score.
         */
        def apply(in: DataFrame, rowId: String, representativeId: String): DataFrame = in
          .groupBy(col(s"$rowId"))
          .agg(
            functions.min(col(s"right_$rowId")).as(representativeId),
            functions.max(col(s"similarityScore")).as("similarityScore")
          )
      }

      object nonSimilarIds {
        /**
         * Rows with no partner above threshold pass through unchanged.
         */
        def apply(in0: DataFrame, in1: DataFrame, rowId: String): DataFrame = in0
          .as("in0")
          .join(in1.as("in1"), col(s"in0.$rowId") === col(s"in1.$rowId"), "left_anti")
          .select(col("in0.*"))
      }

      object findSimilarRows {
        /**
         * Drops rows whose representative has a larger id, with score over 0.5. In the smith/smyth
         * example, row 1 points to 2 and is dropped, while row 2 points to 1 and stays, so
         * representative 1 survives.
         */
        def apply(in: DataFrame, rowId: String, representativeId: String): DataFrame = in
          .filter(not(col(representativeId) > col(s"$rowId") && col("similarityScore") > 0.5))
      }

      object uniqueRepresentativeId {
        def apply(in: DataFrame, representativeId: String): DataFrame = in.dropDuplicates(Seq(representativeId))
      }

      object findSingleOccurrenceOfSimilarIds {
        /**
         * Returns the original rows whose rowId is a surviving representative. In the example,
         * that is row 1, "smith".
         */
        def apply(in0: DataFrame, in1: DataFrame, rowId: String, representativeId: String): DataFrame = in0
          .as("in0")
          .join(in1.as("in1"), col(s"in0.$rowId") === col(s"in1.${representativeId}"), "inner")
          .select(col("in0.*"))
      }

      object combineResult {
        /**
         * Option(_) removes null frames, and the rest are unioned by position. Both inputs have
         * indexedDF's columns.
         */
        def apply(in0: DataFrame, in1: DataFrame) = Seq(in0, in1).flatMap(Option(_)).reduce(_ unionAll _)
      }

      val dfCrossJoinWithSimilarity = crossJoinWithSimilarity(indexedDF, indexedDF, rowId, dedupColumnName)
      val dfFilterBySimilarityScore = filterBySimilarityScore(dfCrossJoinWithSimilarity, threshold)
      val dfWithRepresentativeIds = findRepresentativeIds(dfFilterBySimilarityScore, rowId, representativeId)
      val dfWithNonSimilarIds = nonSimilarIds(indexedDF, dfWithRepresentativeIds, rowId)
      val dfWithSimilarRows = findSimilarRows(dfWithRepresentativeIds, rowId, representativeId)
      val dfWithUniqueRepresentativeIds = uniqueRepresentativeId(dfWithSimilarRows, representativeId)
      val dfOriginalRowsWithSingleOccurrence = findSingleOccurrenceOfSimilarIds(indexedDF, dfWithUniqueRepresentativeIds, rowId, representativeId)

      combineResult(dfWithNonSimilarIds, dfOriginalRowsWithSingleOccurrence)
    }

    /**
     * Runs the purge mode of FuzzyMatchPurge over the wrapped frame with the given match fields
     * and threshold.
     */
    @Py4JWhitelist
    def fuzzyPurgeMode(recordId: String, threshold: Double, matchFields: Map[String, String], includeSimilarityScore: Boolean = false): DataFrame = {
      FuzzyMatchPurge(recordId, threshold, matchFields).run(dataFrame, includeSimilarityScore)
    }

    /**
     * Runs the merge mode of FuzzyMatchMerge, which also takes a source id column.
     */
    @Py4JWhitelist
    def fuzzyMergeMode(recordId: String, sourceId: String, threshold: Double, matchFields: Map[String, String], includeSimilarityScore: Boolean = false): DataFrame = {
      FuzzyMatchMerge(recordId, sourceId, threshold, matchFields).run(dataFrame, includeSimilarityScore)
    }

    /**
     * For each distinct value in the rules' baseColName column, builds a CASE WHEN chain from that
     * value's rules and writes it to the DataFrame column named by that value. The column is added
     * if it is missing. Conditions are SQL text and values are string literals.
     */
    @Py4JWhitelist
    def dynamicReplace(
      rulesDf: DataFrame, // data frame that contains the replacement rules
      rulesOrderBy: String, // column based on which rules will be ordered
      baseColName: String, // column which will be either replaced or added (when no base column exists)
      replacementExpressionColumnName: String, // name of the column inside rules data frame that contains the replacement conditions
      replacementValueColumnName: String, // name of the column inside the rules data frame that contains the replacement values
      spark: SparkSession
      ): DataFrame = {

      import spark.implicits._

      // The rule rows are collected to the driver. Each group's rules are packed as structs, so
      // their conditions, values and order stay together.
      val caseWhenExpressions =
        rulesDf
          .groupBy(baseColName)
          .agg(
            collect_list(struct(col(replacementExpressionColumnName), col(replacementValueColumnName), col(rulesOrderBy))).alias("__rules")
          )
          .collect()
          .map {
            row =>
              val baseColValue = row.getAs[String](baseColName)
              val rules = row.getAs[Seq[org.apache.spark.sql.Row]]("__rules")

              // Rules run in ascending order of rulesOrderBy, which must be an integer column. The
              // first matching condition wins, and a row that matches none gets null.
              val caseWhen = rules
                .sortBy(row => row.getAs[Int](rulesOrderBy))
                .map {
                  ruleRow =>
                    val replacementExpr = ruleRow.getAs[String](replacementExpressionColumnName).replace("_CurrentField_", baseColValue)
                    val replacementVal = ruleRow.getAs[String](replacementValueColumnName)
                    (expr(replacementExpr), lit(replacementVal))
                }

              // For rules "_CurrentField_ = 'A'" giving Active and "_CurrentField_ = 'B'" giving
              // Both, on column status, this gives when(status = 'A', Active).when(status = 'B',
              // Both).
              val caseWhenColumn = caseWhen.tail.foldLeft(when(caseWhen.head._1, caseWhen.head._2)) {
                case (acc, (condition, value)) => acc.when(condition, value)
              }

              (baseColValue, caseWhenColumn)
          }
          .toList

      // Each target column is replaced in turn. A later rule whose condition refers to an earlier
      // target sees that target's replaced values.
      caseWhenExpressions
        .foldLeft(dataFrame) {
          case (df, tuple) =>
            df.withColumn(tuple._1, tuple._2)
        }
    }

    /**
     * Same grouping and ordering as dynamicReplace, but the chain is built as SQL text, so each
     * replacement value is parsed as an expression. String values must carry their own quotes.
     */
    @Py4JWhitelist
    def dynamicReplaceExpr(
                       rulesDf: DataFrame, // data frame that contains the replacement rules
                       rulesOrderBy: String, // column based on which rules will be ordered
                       baseColName: String, // column which will be either replaced or added (when no base column exists)
                       replacementExpressionColumnName: String, // name of the column inside rules data frame that contains the replacement conditions
                       replacementValueColumnName: String, // name of the column inside the rules data frame that contains the replacement values
                       spark: SparkSession
                     ): DataFrame = {

      import spark.implicits._

      val caseWhenExpressions =
        rulesDf
          .groupBy(baseColName)
          .agg(
            collect_list(struct(col(replacementExpressionColumnName), col(replacementValueColumnName), col(rulesOrderBy))).alias("__rules")
          )
          .collect()
          .map {
          row =>
            val baseColValue = row.getAs[String](baseColName)
            val rules = row.getAs[Seq[org.apache.spark.sql.Row]]("__rules")

            val caseWhen = rules
              .sortBy(row => row.getAs[Int](rulesOrderBy))
              .map {
                ruleRow =>
                  val replacementExpr = ruleRow.getAs[String](replacementExpressionColumnName).replace("_CurrentField_", baseColValue)
                  val replacementVal = ruleRow.getAs[String](replacementValueColumnName)
                  // The value is inserted unquoted. A value of upper(name) is computed per row,
                  // while a bare word is read as a column reference.
                  s"""WHEN (${replacementExpr}) THEN ${replacementVal}"""
              }
              .mkString(" ")

            (baseColValue, s"""CASE ${caseWhen} ELSE null END""")
        }
          .toList

      // An unmatched row gets null through the explicit ELSE null.
      caseWhenExpressions
        .foldLeft(dataFrame) {
          case (df, tuple) =>
            df.withColumn(tuple._1, expr(tuple._2))
        }
    }

  }

  /**
   * Lets generated code pass Option values straight to the reader. None leaves the reader
   * unchanged, and Some calls option with toString or schema with the struct.
   */
  implicit class ProphecyDataFrameReader(reader: DataFrameReader) {
    def option(key: String, value: Option[Any]): DataFrameReader =
      value match {
        case None        => reader
        case Some(value) => reader.option(key, value.toString)
      }

    def schema(userSchema: Option[StructType]): DataFrameReader =
      userSchema match {
        case None        => reader
        case Some(value) => reader.schema(value)
      }
  }
  /**
   * Same Option handling for writers. mode with None keeps whatever save mode the writer already
   * has.
   */
  implicit class ProphecyDataFrameWriter[T](writer: DataFrameWriter[T]) {
    def option(key: String, value: Option[Any]): DataFrameWriter[T] =
      value match {
        case None        => writer
        case Some(value) => writer.option(key, value.toString)
      }

    def mode(value: Option[String]): DataFrameWriter[T] =
      value match {
        case None        => writer
        case Some(value) => writer.mode(value)
      }
  }
}

/**
 * Entry point for Py4J callers that need a wrapper without Scala implicits. It returns
 * io.prophecy.libs.ExtendedDataFrame, not the implicit class declared inside ProphecyDataFrame.
 */
object ProphecyDataFrame{
  @Py4JWhitelist
  def extendedDataFrame(dataFrame: DataFrame): io.prophecy.libs.ExtendedDataFrame = new io.prophecy.libs.ExtendedDataFrame(dataFrame)
}
