/*
 * Compares two DataFrames column by column after joining them on id columns, counting for each
 * column how many joined rows hold equal values and how many differ, and collecting a few
 * differing value pairs. dataMatch splits the original's columns into groups of 100, adds the id
 * columns to each group, and passes each group to dataMatchPartial. dataMatchPartial joins the two
 * sides, tags each cell MATCH or MISMATCH, sums the tags with one RDD fold, then pulls up to 100
 * mismatching rows to the driver to use as examples. prettyDataMatch prints the results, and the
 * Results wrapper turns them into a DataFrame.
 */
package io.prophecy.libs.data

import io.prophecy.libs._
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.functions._

object DataMatcher {

  /**
   * Holds one column's outcome. misMatchExamples keeps up to five (new value, original value)
   * pairs as strings, with a null value written as the text null.
   */
  case class Result(columnName: String,
                    mismatches: Long,
                    matches: Long,
                    misMatchExamples: List[(String, String)]
                   ) {

    /**
     * For example, List(("1","2")) gives "(left, right) : [(1, 2)]", and an empty list gives
     * "(left, right) : []".
     */
    def prettyMisMatchExamples: String = {
      val header = "(left, right)"
      val values = misMatchExamples.map {
        case (left, right) => s"($left, $right)"
      }.mkString("[", ", ", "]")

      s"$header : $values"
    }

  }

  implicit class Results(results: List[Result]) {

    def toResultsDF(spark: SparkSession): DataFrame = {
      import spark.implicits._
      // The columns are named explicitly, so matches comes before mismatches here even though
      // Result declares them in the other order.
      results.map { x =>
        (x.columnName, x.matches, x.mismatches, x.prettyMisMatchExamples)
      }.toDF("columnName", "matches", "mismatches", "mismatchExamples")
    }

  }

  def prettyDataMatch(dfSpark: DataFrame, dfOriginal: DataFrame, idColumns: List[String]): Unit = {
    val sparkCount = dfSpark.count()
    val originalCount = dfOriginal.count()
    println(s"New data count: ${sparkCount}; Original data count: ${originalCount}")
    if (sparkCount == originalCount)
      println(s"✅ Data counts are matching!")
    else
      println(s"⛔️ Data counts are not matching!")

    println("\nMatching column by column:")
    var matchedColumns = 0
    var mismatchedColumns = 0
    val columnsCount = dfOriginal.columns.length
    // idx starts at 0, so the first column prints as (0/N), where N is the original DataFrame's
    // column count.
    dataMatch(dfSpark, dfOriginal, idColumns).zipWithIndex.foreach {
      case (result: Result, idx) =>
        if (result.mismatches <= 0) {
          println(s"\t✅ ($idx/$columnsCount) Column `${result.columnName}` successful: matched ${result.matches} rows / mismatched ${result.mismatches} rows")
          matchedColumns += 1
        }
        else {
          println(s"\t⛔️ ($idx/$columnsCount) Column `${result.columnName}` failed: matched ${result.matches} rows / mismatched ${result.mismatches} rows")
          println(s"\tFailed records: ${result.prettyMisMatchExamples}")
          println("")
          mismatchedColumns += 1
        }
    }
    println(s"\nData matching finished. Found $matchedColumns matching and $mismatchedColumns mismatching columns.")
  }

  def dataMatch(dfSpark: DataFrame, dfOriginal: DataFrame, idColumns: List[String]): List[Result] = {
    // Names are lowercased here and again when selecting, so both inputs are looked up by the
    // lowercase names of the original's columns.
    val originalColumns = dfOriginal.columns.map(_.toLowerCase()).toSet

    // do groups of 100 columns, to save on performance
    val results = originalColumns.grouped(100).flatMap { columnNamesGroup: Set[String] =>
      // Id columns are added to every group because dataMatchPartial joins on them, so they are
      // also compared once per group.
      val columnsGroup = (columnNamesGroup ++ idColumns.map(_.toLowerCase()).toSet).map(col).toList
      val (dfSparkGrouped, dfOriginalGrouped) = (dfSpark.select(columnsGroup: _*), dfOriginal.select(columnsGroup: _*))
      dataMatchPartial(dfSparkGrouped, dfOriginalGrouped, idColumns.map(_.toLowerCase()))
    }

    // need to filter duplicate results columns
    val columnsWithResults = scala.collection.mutable.Set[String]()
    // An id column produces a Result in every group, and only the first one is kept. results is a
    // lazy iterator, so the groups are processed only when toList runs below.
    val uniqueResults = results.flatMap { result =>
      if (!columnsWithResults.contains(result.columnName)) {
        columnsWithResults.add(result.columnName)
        Some(result)
      } else {
        None
      }
    }

    uniqueResults.toList
  }

  private def dataMatchPartial(dfSpark: DataFrame, dfOriginal: DataFrame, idColumns: List[String]): List[Result] = {
    val originalColumns = dfOriginal.columns.map(_.toLowerCase()).toSet

    // The original_ prefix keeps the two sides' names apart after the join, and later steps find a
    // column's counterpart by adding this prefix.
    val dfOriginalAliased = dfOriginal.select(
      originalColumns.map(column => col(column).alias(s"original_$column")).toSeq: _*
    )

    val dfJoined = dfSpark.join(
      dfOriginalAliased, //right
      idColumns.foldLeft(lit(true)) {
        case (predicate, column) => predicate.and(col(column) === col(s"original_$column"))
      }
    )

    // Adds zeroed count columns so that data rows share the schema the fold accumulates into, plus
    // a match_ tag for each unprefixed column. If only one side is null, === yields null, which
    // when treats as false, so the cell becomes MISMATCH.
    val dfMatches = dfJoined.select(
      dfJoined.columns.map(col).toList
        ::: originalColumns.flatMap { column =>
        List(
          lit(0.toLong).as(s"match_count_$column"),
          lit(0.toLong).as(s"mismatch_count_$column")
        )
      }.toList
        ::: dfJoined.columns.filter(c => !c.startsWith("original_")).map { c =>
        when(
          (col(c).isNull && col(s"original_$c").isNull)
            || col(c) === col(s"original_$c"),
          lit("MATCH")
        )
          .otherwise(
            lit("MISMATCH")
          )
          .as(s"match_$c")
      }.toList: _*
    )

    val dfMatchesSchema = dfMatches.schema
    val originalColumnsArray = originalColumns.toArray
    // This is the fold's seed: zero counts and nulls elsewhere. Its null match_ fields mark it as
    // a partial sum rather than a data row.
    val initialRow = new GenericRowWithSchema(
      dfMatchesSchema.fields.map { field =>
        if (field.name.startsWith("match_count_") || field.name.startsWith("mismatch_count_"))
          0L
        else
          null
      },
      dfMatchesSchema
    )

    def field(fieldName: String, matchesCounts: Row): Long =
      matchesCounts.getAs[Long](fieldName)

    val matchesCounts = measure {
      // RDD.fold uses this function both inside partitions and to merge partition results, so row
      // is either a data row or a partial sum. A non-null tag adds 1 to one of the counts, and a
      // null tag adds the sum's own counts. For example, partitions with 3 and 2 matches merge to
      // 3 + 2 = 5.
      dfMatches.rdd.fold(
        initialRow
      ) { case (sumRow, row) =>
        val newSumValues = originalColumnsArray.flatMap { column =>
          val matchColumn = s"match_$column"
          val (matchCount, misMatchCount) = if (!row.isNullAt(row.fieldIndex(matchColumn))) {
            val result = row.getString(row.fieldIndex(matchColumn))
            val isMatch = if (result == "MATCH") 1L else 0L
            val isMisMatch = if (result == "MISMATCH") 1L else 0L
            (isMatch, isMisMatch)
          } else {
            val matchCount = row.getLong(row.fieldIndex(s"match_count_$column"))
            val misMatchCount = row.getLong(row.fieldIndex(s"mismatch_count_$column"))
            (matchCount, misMatchCount)
          }
          Array(
            (s"match_count_$column", sumRow.getLong(sumRow.fieldIndex(s"match_count_$column")) + matchCount),
            (s"mismatch_count_$column", sumRow.getLong(sumRow.fieldIndex(s"mismatch_count_$column")) + misMatchCount)
          )
        }.toMap
        new GenericRowWithSchema(
          dfMatchesSchema.fields.map { field =>
            if (field.name.startsWith("match_count_") || field.name.startsWith("mismatch_count_"))
              newSumValues(field.name)
            else
              null
          },
          dfMatchesSchema
        )
      }
    }("Data matching - counting matches and mismatches")

    // Each tuple is (column, mismatches, matches), which is the order Result takes.
    val resultsWithoutExamples = originalColumns.map { originalColumn =>
      val mismatches = field(s"mismatch_count_$originalColumn", matchesCounts)
      val matches = field(s"match_count_$originalColumn", matchesCounts)
      (originalColumn, mismatches, matches)
    }

    val mismatchedColumns = resultsWithoutExamples
      .filter {
        case (_, mismatches, _) => mismatches > 0
      }
      .map {
        case (originalColumn, _, _) => originalColumn
      }

    // Keeps the rows where any compared column is tagged MISMATCH.
    val dfMisMatchesOnly = dfMatches.filter(
      originalColumns.map { column =>
        col(s"match_$column") === "MISMATCH"
      }.reduce(_ or _)
    )

    // tuple is (sparkValue, originalValue)
    val misMatchesExamples = scala.collection.mutable.Map[String, List[(String, String)]]()

    val misMatchesIterator = dfMisMatchesOnly
      .limit(100) // limit to first 100 mismatches
      .toLocalIterator()

    measure {
      var done = false
      while (!done && misMatchesIterator.hasNext) {
        val row = misMatchesIterator.next()
        mismatchedColumns.foreach { column =>
          // Checks only columns known to have mismatches, and only where this row's tag is
          // MISMATCH.
          if (row.getString(row.fieldIndex(s"match_$column")) == "MISMATCH") {
            val sparkValue = Option(
              row.get(
                row.fieldIndex(s"$column")
              )
            ).map(_.toString).getOrElse("null")
            val originalValue = Option(
              row.get(
                row.fieldIndex(s"original_$column")
              )
            ).map(_.toString).getOrElse("null")

            val existingExamples = misMatchesExamples.getOrElse(column, Nil)
            // Keeps at most five examples per column. New examples are prepended, so each list
            // ends up in reverse reading order.
            if (existingExamples.size < 5)
              misMatchesExamples.put(column, (sparkValue, originalValue) :: existingExamples)
          }
        }

        // stop once every column collected so far has more than 5 examples
        if (misMatchesExamples.forall(_._2.size > 5))
          done = true
      }
    }("Data matching - fetching mimsmatched examples")

    // Columns with no collected mismatch get an empty example list.
    resultsWithoutExamples.map {
      case (columnName, mismatches, matches) =>
        Result(columnName, mismatches, matches, misMatchesExamples.getOrElse(columnName, Nil))
    }.toList
  }

}
