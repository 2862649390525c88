/*
 * Compares two DataFrames of equal schema cell by cell, keyed by the id columns, and returns one
 * row per compared column. Each input row is exploded into one row per non-id column, with its
 * value cast to string. The two exploded sets are full-outer joined on column name plus ids, and
 * each pair is flagged as a match or a mismatch. One mismatching pair per column is unioned back
 * in as an example, then grouping by column name sums the flags and keeps that example with its
 * ids.
 */
package io.prophecy.libs.data

import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions._

object CompareColumns {

  def apply(
    spark:                    SparkSession,
    df1:                      DataFrame,
    df2:                      DataFrame,
    idColumns:                List[String],
    columnName:               String = "column_name",
    matchCount:               String = "match_count",
    mismatchCount:            String = "mismatch_count",
    mismatchExampleLeft:      String = "mismatch_example_left",
    mismatchExampleRight:     String = "mismatch_example_right",
    mismatchExampleIdPrefix:  String = "mismatch_example_"
  ): DataFrame = {

    // StructType equality compares field order, names, types and nullability, so reordered columns
    // fail here.
    assert(df1.schema == df2.schema, "Schema of inputs must be equal")

    // internal column names used while comparing
    val (valueName, leftValue, rightValue, rowNumberColumnName) =
      ("##value##", "##left_value##", "##right_value##", "##row_number###")

    val parameterColumns = List(columnName, matchCount, mismatchCount, mismatchExampleLeft, mismatchExampleRight)
    // Output names must be distinct, or the aliases and withColumn calls below would overwrite
    // each other.
    assert(parameterColumns.toSet.size == parameterColumns.size, "")

    // exclude id columns from value columns
    val valueColumns = (df1.columns.toSet -- idColumns.toSet).toSeq

    val idCols = idColumns.map(col)

    // Alternating key and value arguments for map(); for value columns a and b this gives map("a",
    // a, "b", b). The cast gives the map a single value type.
    val valueColumnsMap = valueColumns.flatMap(c =>
      Seq(
        lit(c),
        col(c).cast("string")
      )
    )

    val selectCols = idCols ++ List(explode_outer(map(valueColumnsMap: _*)).as(Seq(columnName, valueName)))
    // Persisted because the joined result built from both sets is read twice below, once for the
    // examples and once for the counts.
    val exploded1 = df1.select(selectCols: _*).persist()
    val exploded2 = df2.select(selectCols: _*).persist()

    val joinCols = columnName :: idColumns
    // common id columns and value name column, have non-null values
    val joinOutputCols = joinCols.map(c => coalesce(exploded1(c), exploded2(c)).as(c)) ++
      List(exploded1(valueName).as(leftValue), exploded2(valueName).as(rightValue))

    // The === on ids never matches a null id, so such rows stay one-sided. A value on only one
    // side, such as "1" against null, gives match 0 and mismatch 1. A null value against a missing
    // row counts as a match.
    val joined = exploded1.join(exploded2,
      // join on column name and id columns with equal values
      joinCols.foldLeft(lit(true))((predicate, column) =>
        predicate.and(exploded1(column) === exploded2(column))
      ),
      "full_outer"
    )
      .select(joinOutputCols: _*)
      .withColumn(matchCount,
        when(coalesce(col(leftValue) === col(rightValue), col(leftValue).isNull && col(rightValue).isNull), lit(1)).otherwise(lit(0))
      )
      .withColumn(mismatchCount,
        when(coalesce(col(leftValue) =!= col(rightValue), !(col(leftValue).isNull && col(rightValue).isNull)), lit(1)).otherwise(lit(0))
      )

    val windowSpec = Window.partitionBy(joinCols.map(col): _*).orderBy(idCols: _*)

    // Example rows carry zero counts, so the union below leaves the sums unchanged.
    val exampleCols = joinCols.map(col) ++ List(
      lit(0).as(matchCount),
      lit(0).as(mismatchCount),
      col(leftValue).as(mismatchExampleLeft),
      col(rightValue).as(mismatchExampleRight)
    )

    val mismatchExamples = joined
      .filter(col(mismatchCount) > lit(0))
      .withColumn(rowNumberColumnName, row_number().over(windowSpec))
      .filter(col(rowNumberColumnName) === lit(1))
      .select(exampleCols: _*)
      // there could still be differences in id columns, only take the first
      .dropDuplicates(columnName)

    // Ordinary rows hold null example values, so first with ignoreNulls picks the values and ids
    // from the example row.
    val aggColumns = List(
      sum(matchCount).as(matchCount),
      sum(mismatchCount).as(mismatchCount),
      first(col(mismatchExampleLeft), ignoreNulls = true).as(mismatchExampleLeft),
      first(col(mismatchExampleRight), ignoreNulls = true).as(mismatchExampleRight)
    ) ++ idColumns.map(c =>
      first(
        when(coalesce(col(mismatchExampleLeft), col(mismatchExampleRight)).isNotNull, col(c))
          .otherwise(lit(null)),
        ignoreNulls = true
      ).as(mismatchExampleIdPrefix + c)
    )

    // union matches columns by position; after the drops, joined has the same column order as
    // exampleCols.
    val output = joined
      .drop(leftValue)
      .drop(rightValue)
      .withColumn(mismatchExampleLeft, lit(null))
      .withColumn(mismatchExampleRight, lit(null))
      .union(mismatchExamples)
      .groupBy(columnName)
      .agg(aggColumns.head, aggColumns.tail: _*)
      .orderBy(col(mismatchCount).desc, col(columnName))

    output
  }
}
