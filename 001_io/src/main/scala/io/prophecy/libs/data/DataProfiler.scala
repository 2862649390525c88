/*
 * Profiles the columns of a Spark DataFrame and returns the results either as a DataFrame or as a
 * JSON string. Both public entry points call profileColumns. It walks the schema in order and runs
 * one aggregation per supported column for counts and min/max. It then runs further queries for
 * value frequencies and histograms and packs everything into a Profile. Profile, TopBin and
 * HistogramBin turn into Rows that match Profile.schema and Bin.schema, and they carry Play JSON
 * formats with snake_case keys for the JSON path. A column whose type is not string-like,
 * aggregatable or boolean gets a profile with unsupportedDataType set and every statistic empty.
 */
package io.prophecy.libs.data

import org.apache.spark.sql.{SparkSession, DataFrame, Column, Row}
import org.apache.spark.sql.types._
import org.apache.spark.sql.functions._
import play.api.libs.json._
import io.prophecy.libs.sparkcrosssupport._
import scala.jdk.CollectionConverters._
import scala.util.Try

object DataProfiler {
  /**
   * Shared shape of a frequency bucket or a histogram bucket. toRow lays the fields out in the
   * same order as Bin.schema, so the two must change together. Empty Options become null so the
   * row fits the nullable columns.
   */
  trait Bin {
    def bucketNumber: Int
    def startValue: Option[String]
    def endValue: Option[String]
    def count: Long
    def percentage: Double
    def isBucketed: Boolean
    /**
     * Some(true) only on the remainder bin that sums up the values outside the top list, and None
     * everywhere else.
     */
    def isOthers: Option[Boolean]

    def toRow: Row = {
      Row(bucketNumber, startValue.orNull, endValue.orNull, count, percentage, isBucketed, isOthers.orNull)
    }
  }

  object Bin {
    val schema: StructType = StructType(
      Seq(
        StructField("bucket_number", IntegerType, false),
        StructField("start_value", StringType, true),
        StructField("end_value", StringType, true),
        StructField("count", LongType, false),
        StructField("percentage", DoubleType, false),
        StructField("is_bucketed", BooleanType, false),
        StructField("is_others", BooleanType, true)
      )
    )
  }

  /**
   * One observed value and how often it occurs. It never has an end value and is never bucketed.
   */
  case class TopBin(
    bucketNumber: Int,
    startValue: Option[String],
    count: Long,
    percentage: Double,
    isOthers: Option[Boolean] = None
  ) extends Bin {
    val isBucketed:  Boolean        = false
    val endValue:    Option[String] = None
  }
  object TopBin {
    /**
     * Maps camelCase field names to snake_case keys, so bucketNumber becomes bucket_number. The
     * format derived below picks this up implicitly.
     */
    implicit val config: JsonConfiguration = JsonConfiguration(naming = JsonNaming.SnakeCase)

    implicit val format: OFormat[TopBin] = Json.format[TopBin]
  }

  /**
   * A value range from startValue up to, but not including, endValue, with the number of non-null
   * rows that fall in it. It is always bucketed.
   */
  case class HistogramBin(
    bucketNumber: Int,
    startValue: Option[String],
    endValue: Option[String],
    count: Long,
    percentage: Double
  ) extends Bin {
    val isBucketed: Boolean         = true
    val isOthers:   Option[Boolean] = None
  }

  object HistogramBin {
    implicit val config: JsonConfiguration = JsonConfiguration(naming = JsonNaming.SnakeCase)

    implicit val format: OFormat[HistogramBin] = Json.format[HistogramBin]
  }

  /**
   * Statistics for one column. Every statistic is an Option, so a column that is not profiled can
   * leave all of them empty.
   */
  case class Profile(
    columnName: String,
    dataType: String,
    unsupportedDataType: Boolean = false,
    uniqueCount: Option[Long],
    allValuesUnique: Option[Boolean],
    nullCount: Option[Long],
    nullPercentage: Option[Double],
    blankCount: Option[Long],
    blankPercentage: Option[Double],
    nonBlankNonNullCount: Option[Long],
    nonBlankNonNullPercentage: Option[Double],
    avgLength: Option[Double],
    shortestValue: Option[String],
    longestValue: Option[String],
    minValue: Option[String],
    maxValue: Option[String],
    mostFrequentValue: Option[String],
    mostFrequentCount: Option[Long],
    leastFrequentValue: Option[String],
    leastFrequentCount: Option[Long],
    topValues: Option[Array[TopBin]],
    histograms: Option[Array[HistogramBin]]
  ) {

    /**
     * Positions follow Profile.schema exactly, and profileColumnsAsDataframe pairs them by
     * position, so reordering either side breaks the output. Nested bins are converted with
     * Bin.toRow.
     */
    def toRow: Row = {
      Row(columnName,
          dataType,
          unsupportedDataType,
          uniqueCount.orNull,
          allValuesUnique.orNull,
          nullCount.orNull,
          nullPercentage.orNull,
          blankCount.orNull,
          blankPercentage.orNull,
          nonBlankNonNullCount.orNull,
          nonBlankNonNullPercentage.orNull,
          avgLength.orNull,
          shortestValue.orNull,
          longestValue.orNull,
          minValue.orNull,
          maxValue.orNull,
          mostFrequentValue.orNull,
          mostFrequentCount.orNull,
          leastFrequentValue.orNull,
          leastFrequentCount.orNull,
          topValues.map(_.map(_.toRow)),
          histograms.map(_.map(_.toRow))
      )
    }
  }
  object Profile {
    implicit val config: JsonConfiguration = JsonConfiguration(naming = JsonNaming.SnakeCase)

    implicit val format: OFormat[Profile] = Json.format[Profile]

    val schema: StructType = StructType(
      Seq(
        StructField("column_name", StringType, false),
        StructField("data_type", StringType, false),
        StructField("unsupported_data_type", BooleanType, true),
        StructField("unique_count", LongType, true),
        StructField("all_values_unique", BooleanType, true),
        StructField("null_count", LongType, true),
        StructField("null_percentage", DoubleType, true),
        StructField("blank_count", LongType, true),
        StructField("blank_percentage", DoubleType, true),
        StructField("non_blank_non_null_count", LongType, true),
        StructField("non_blank_non_null_percentage", DoubleType, true),
        StructField("avg_length", DoubleType, true),
        StructField("shortest_value", StringType, true),
        StructField("longest_value", StringType, true),
        StructField("min_value", StringType, true),
        StructField("max_value", StringType, true),
        StructField("most_frequent_value", StringType, true),
        StructField("most_frequent_count", LongType, true),
        StructField("least_frequent_value", StringType, true),
        StructField("least_frequent_count", LongType, true),
        StructField("top_values", ArrayType(Bin.schema), true),
        StructField("histograms", ArrayType(Bin.schema), true)
      )
    )

    /**
     * Builds a profile for a column whose type cannot be profiled: unsupportedDataType is set, the
     * data type is kept as given, and every statistic is None.
     */
    def unsupportedColumnProfile(columnName: String, dataType: String) = {
      Profile(
        columnName = columnName,
        dataType = dataType,
        unsupportedDataType = true,
        uniqueCount = None,
        allValuesUnique = None,
        nullCount = None,
        nullPercentage = None,
        blankCount = None,
        blankPercentage = None,
        nonBlankNonNullCount = None,
        nonBlankNonNullPercentage = None,
        avgLength = None,
        shortestValue = None,
        longestValue = None,
        minValue = None,
        maxValue = None,
        mostFrequentValue = None,
        mostFrequentCount = None,
        leastFrequentValue = None,
        leastFrequentCount = None,
        topValues = None,
        histograms = None
      )
    }
  }

  /**
   * Top-level JSON document. profileColumnsAsJson always fills schema with the literal "{}".
   */
  case class Payload(job: String, schema: String, data: Seq[Profile])
  object Payload {
    implicit val config: JsonConfiguration = JsonConfiguration(naming = JsonNaming.SnakeCase)

    implicit val format: OFormat[Payload] = Json.format[Payload]
  }

  /**
   * Char and varchar count as strings, so they also get blank counts, lengths and the trimmed
   * value filtering.
   */
  private def isStringType(colType: DataType): Boolean =
    colType match {
      case StringType | _: CharType | _: VarcharType => true
      case _ => false
    }

  /**
   * Numeric, date, timestamp and interval columns. These get min/max and are eligible for
   * histograms, but they get no top-values list.
   */
  private def isAggregatableType(colType: DataType): Boolean =
    colType match {
      case _: NumericType | DateType => true
      case colType if isTimestampType(colType) || isIntervalType(colType) => true
      case _ => false
    }

  /**
   * Boolean is neither string nor aggregatable but is still profiled. It gets counts and top
   * values, but its min and max are null, so it never gets a histogram.
   */
  private def isSkippableType(colType: DataType): Boolean =
    !isStringType(colType) && !isAggregatableType(colType) && colType != BooleanType

  /**
   * Reads the first row of a (value, count) result. On empty input it returns (null, 0), which the
   * caller turns into a None value and a count of Some(0).
   */
  private def getFirstValueElseDefault(valueArr: Array[Row]): (String, Long) = {
    if (valueArr.nonEmpty) {
      val value = valueArr(0).get(0)
      val count = valueArr(0).getLong(1)
      (if (value != null) value.toString else null, count)
    } else {
      (null, 0)
    }
  }

  /**
   * Rounds half-up to two places. For example, 1 of 3 gives 33.333… and then 33.33. A zero total
   * gives 0.0 instead of dividing by zero.
   */
  private def percentage(count: Long, totalCount: Long): Double =
    if (totalCount == 0) 0.0
    else BigDecimal((count.toDouble / totalCount) * 100.0).setScale(2, BigDecimal.RoundingMode.HALF_UP).toDouble

  /**
   * Expects the columns bucket, start_value, end_value and count, as the histogram queries in
   * profileColumns produce them. Start and end are turned into strings, so they must not be null.
   */
  private def rowToHistogramBin[T](row: Row, totalCount: Long): HistogramBin = {
    val cnt = row.getAs[Long]("count")
    HistogramBin(
      bucketNumber = row.getAs[Int]("bucket"),
      startValue = Some(row.getAs[Any]("start_value").toString),
      endValue = Some(row.getAs[Any]("end_value").toString),
      count = cnt,
      percentage = percentage(cnt, totalCount)
    )
  }

  /**
   * Returns null when the session or the DataFrame is null, and both public callers pass that null
   * on. Otherwise the output order follows the order of the schema's fields.
   */
  private def profileColumns(spark: SparkSession,
                             df: DataFrame,
                             topN: Int = 50,
                             numBuckets: Int = 25,
                             expectedCols: Option[Seq[String]] = None,
                             calculateHistograms: Boolean = true
  ): Seq[Profile] = {
    import spark.implicits._

    if (spark == null || df == null) return null

    val columnsInfo = df.schema.fields.map { f => (f.name, f.dataType) }

    var profileData: Seq[Profile] = Seq()

    for ((colName, colType) <- columnsInfo) {
      // A column with an unsupported type is reported even when expectedCols omits it. A supported
      // column is profiled only if expectedCols is absent or lists its name.
      if (isSkippableType(colType)) {
        profileData :+= Profile.unsupportedColumnProfile(colName, colType.simpleString)
      } else if (expectedCols.isEmpty || expectedCols.exists(cols => cols.contains(colName))) {
        // Backticks make a name that contains dots or spaces resolve as one column rather than as
        // a nested path.
        val sanitizedCol = col(s"`$colName`")

        val isAggType       = isAggregatableType(colType)
        val isStrType       = isStringType(colType)
        // Boolean falls outside both types, so its min and max are null literals.
        val isMinMaxAggType = isAggType || isStrType

        // All basic statistics come from a single aggregation pass. String columns add the blank
        // count, the average length and the extra columns from aggregatesForStringType.
        val aggCols =
          Seq(
            count(sanitizedCol).alias("total_count"),
            count(when(sanitizedCol.isNull, true)).alias("null_count"),
            countDistinct(sanitizedCol).alias("unique_count"),
            (if (isMinMaxAggType) min(sanitizedCol) else lit(null)).alias("min_value"),
            (if (isMinMaxAggType) max(sanitizedCol) else lit(null)).alias("max_value")
          ) ++ (
            if (isStrType)
              Seq(
                count(when(sanitizedCol.isNotNull && trim(sanitizedCol) === "", true)).alias("blank_count"),
                round(avg(length(sanitizedCol)), 2).alias("avg_length")
              ) ++ aggregatesForStringType(sanitizedCol)
            else Seq()
          )

        // An aggregation without grouping yields exactly one row, so the first row always exists.
        val basicStats = df.agg(aggCols.head, aggCols.tail: _*).collect()(0)

        val nullCount  = basicStats.getAs[Long]("null_count")
        // count on a column skips nulls, so adding the nulls back gives the full row count. That
        // total is the base for every percentage below.
        val totalCount = basicStats.getAs[Long]("total_count") + nullCount
        val blankCount = if (isStrType) basicStats.getAs[Long]("blank_count") else 0

        // Frequencies use non-null values only. For strings they also drop values that are empty
        // after trimming.
        var valueCountsExpr = df.filter(sanitizedCol.isNotNull)

        if (isStrType) {
          valueCountsExpr = valueCountsExpr.filter(trim(sanitizedCol) =!= "")
        }

        // Sorts by count descending, with the value as tiebreaker, so the top list and the most
        // frequent value come out in a fixed order.
        val valueCountsDF = valueCountsExpr
          .groupBy(sanitizedCol)
          .count()
          .orderBy(col("count").desc, sanitizedCol.asc)

        // one slot is kept free for the bin that sums up the remaining values
        val limitTopN = if (isAggType) 1 else topN - 1

        // Aggregatable types fetch a single row, enough for the most frequent value, because their
        // top list is dropped later. Other types fetch one fewer than topN, for example 49 rows
        // for the default of 50.
        val topValues = valueCountsDF.limit(limitTopN).collect()

        val (mostFrequentValue, mostFrequentCount) = getFirstValueElseDefault(topValues)

        // Reverses the count order but keeps the value ascending as tiebreaker, so among equally
        // rare values the smallest one is chosen.
        val leastFrequentRow = valueCountsDF.orderBy(col("count").asc, sanitizedCol.asc).limit(1).collect()

        val (leastFrequentValue, leastFrequentCount) = getFirstValueElseDefault(leastFrequentRow)

        var totalTopValuesCount = 0L

        // Bucket numbers start at 0 in frequency order. totalTopValuesCount sums their counts so
        // the remainder bin can be derived.
        var structuredTopValues =
          topValues.zipWithIndex.map {
            case (row, index) => {
              val value = row.get(0)
              val count = row.getLong(1)
              totalTopValuesCount += count

              TopBin(
                bucketNumber = index,
                startValue = Option(value).map(_.toString),
                count = count,
                percentage = percentage(count, totalCount)
              )
            }
          }

        // The remainder bin collects every row that is not in the list, including nulls and
        // blanks, because totalCount counts them. For example, 100 rows with top counts 60 and 30
        // give a bin numbered 2 with 10 rows at 10.0 percent.
        if (totalCount - totalTopValuesCount > 0) {
          structuredTopValues :+= TopBin(
            bucketNumber = topValues.size,
            startValue = None,
            count = totalCount - totalTopValuesCount,
            percentage = percentage(totalCount - totalTopValuesCount, totalCount),
            isOthers = Some(true)
          )
        }

        val minVal = basicStats.getAs[Any]("min_value")
        val maxVal = basicStats.getAs[Any]("max_value")

        var histograms = Array[HistogramBin]()

        // Also skipped when the column has no non-null values, or is boolean, because min and max
        // are then null. String columns reach the default case below and keep an empty array.
        if (calculateHistograms && minVal != null && maxVal != null) {
          val filteredDF = df.filter(sanitizedCol.isNotNull)

          colType match {
            case numType: NumericType => {

              val minValDouble = minVal.toString().toDouble
              val maxValDouble = maxVal.toString().toDouble

              // Example: integers from 0 to 99 with 25 buckets give a range of 100 and a bucket
              // size of 4. Value 99 then lands in bucket 24, which spans 96 to 100.
              val rangeValue = (maxValDouble - minValDouble) + 1

              // Integral types use whole-number widths of at least 1. Fractional types keep the
              // ceiling width, and 0.1 is used instead if it comes out as zero.
              val bucketSize = numType match {
                case ByteType | ShortType | IntegerType | LongType => {
                  Math.max(1, Math.ceil(rangeValue / numBuckets.toDouble).toInt).toDouble
                }
                case _ => {
                  val size = Math.ceil(rangeValue / numBuckets.toDouble)
                  if (size == 0) 0.1 else size
                }
              }

              val bucketExpr = floor(
                (sanitizedCol.cast("double") - lit(minValDouble)) /
                  bucketSize
              ).cast("int")

              // Only buckets that contain rows appear, so the bucket numbers can have gaps.
              val histogramDF = filteredDF
                .groupBy(bucketExpr.alias("bucket"))
                .agg(count("*").alias("count"))
                .withColumn("start_value", lit(minValDouble) + (col("bucket") * bucketSize))
                .withColumn("end_value", lit(minValDouble) + ((col("bucket") + 1) * bucketSize))
                .select("bucket", "start_value", "end_value", "count")
                .orderBy("bucket")

              // Percentages are taken against all rows, nulls included, so the histogram can sum
              // to less than 100.
              histograms = histogramDF.collect().map(rowToHistogramBin(_, totalCount))
            }
            case DateType => {
              val minDate = minVal.toString()
              val maxDate = maxVal.toString()

              // Inclusive span in days. For example, 100 days with 25 buckets gives 4-day buckets,
              // never fewer than 1 day.
              val daysRange = datediff(lit(maxDate), lit(minDate)) + 1

              // The width is computed per row but is the same constant on every row. Grouping by
              // it as well keeps it available for building the start and end dates.
              val histogramDF = filteredDF
                .withColumn(
                  "bucket_size_days",
                  greatest(lit(1), ceil(daysRange / lit(numBuckets))).cast("int")
                )
                .withColumn(
                  "bucket",
                  floor(datediff(sanitizedCol, lit(minDate)) / col("bucket_size_days")).cast("int")
                )
                .groupBy("bucket", "bucket_size_days")
                .agg(count("*").alias("count"))
                .withColumn(
                  "start_value",
                  date_add(lit(minDate), col("bucket") * col("bucket_size_days"))
                )
                .withColumn(
                  "end_value",
                  date_add(lit(minDate), (col("bucket") + 1) * col("bucket_size_days"))
                )
                .select("bucket", "start_value", "end_value", "count")
                .orderBy("bucket")

              histograms = histogramDF.collect().map(rowToHistogramBin(_, totalCount))
            }
            case tsType if isTimestampType(tsType) => {
              // Bounds are truncated to whole epoch seconds, which matches unix_timestamp on the
              // column. For example, a 100-second span with 25 buckets gives 4-second buckets,
              // with a floor of 1 second.
              val minTimestamp = minVal
                .asInstanceOf[java.sql.Timestamp]
                .getTime() / 1000
              val maxTimestamp = maxVal
                .asInstanceOf[java.sql.Timestamp]
                .getTime() / 1000

              val secondsRange = (maxTimestamp - minTimestamp) + 1
              val bucketSize   = Math.max(1.0, Math.ceil(secondsRange / numBuckets.toDouble)).toLong

              val bucketExpr = floor(
                (unix_timestamp(sanitizedCol).cast("long") - lit(minTimestamp)) / bucketSize
              ).cast("int")

              // Bucket bounds are turned back into formatted date-time strings through
              // from_unixtime.
              val histogramDF = filteredDF
                .groupBy(bucketExpr.alias("bucket"))
                .agg(count("*").alias("count"))
                .withColumn(
                  "start_value",
                  from_unixtime(lit(minTimestamp) + (col("bucket") * bucketSize))
                )
                .withColumn(
                  "end_value",
                  from_unixtime(lit(minTimestamp) + ((col("bucket") + 1) * bucketSize))
                )
                .select("bucket", "start_value", "end_value", "count")
                .orderBy("bucket")

              histograms = histogramDF.collect().map(rowToHistogramBin(_, totalCount))
            }
            // Any other type, such as a string, gets no histogram.
            case _ =>
          }
        }

        // countDistinct ignores nulls, so any null or any repeated value makes allValuesUnique
        // false.
        val uniqueCount          = basicStats.getAs[Long]("unique_count")
        // For non-string types blankCount is 0, so this equals the non-null count.
        val nonBlankNonNullCount = totalCount - nullCount - blankCount

        // The shortest and longest values are read inside Try, so a failed read gives None instead
        // of an exception. Aggregatable types drop the top list but keep the most and least
        // frequent values.
        val profile = Profile(
          columnName = colName,
          dataType = colType.simpleString,
          unsupportedDataType = false,
          uniqueCount = Option(uniqueCount),
          allValuesUnique = Option(uniqueCount == totalCount),
          nullCount = Option(nullCount),
          nullPercentage = Option(percentage(nullCount, totalCount)),
          blankCount = Option(blankCount),
          blankPercentage = Option(percentage(blankCount, totalCount)),
          nonBlankNonNullCount = Option(nonBlankNonNullCount),
          nonBlankNonNullPercentage = Option(percentage(nonBlankNonNullCount, totalCount)),
          avgLength = if (isStrType) Option(basicStats.getAs[Double]("avg_length")) else None,
          shortestValue = if (isStrType) Try(basicStats.getAs[String]("shortest_value")).toOption else None,
          longestValue = if (isStrType) Try(basicStats.getAs[String]("longest_value")).toOption else None,
          minValue = Option(minVal).map(_.toString),
          maxValue = Option(maxVal).map(_.toString),
          mostFrequentValue = Option(mostFrequentValue),
          mostFrequentCount = Option(mostFrequentCount),
          leastFrequentValue = Option(leastFrequentValue),
          leastFrequentCount = Option(leastFrequentCount),
          topValues = if (isAggType) None else Option(structuredTopValues),
          histograms = Option(histograms)
        )

        profileData :+= profile
      }
    }

    profileData
  }

  /**
   * Converts each Profile with toRow into a DataFrame shaped by Profile.schema. It returns null
   * when profiling returns null.
   */
  def profileColumnsAsDataframe(spark: SparkSession,
                                df: DataFrame,
                                topN: Int = 50,
                                numBuckets: Int = 25,
                                expectedCols: Option[Seq[String]] = None,
                                calculateHistograms: Boolean = true
  ): DataFrame = {
    import spark.implicits._

    val profiles =
      profileColumns(spark, df, topN, numBuckets, expectedCols, calculateHistograms)
    if (profiles == null) return null
    spark.createDataFrame(profiles.map(_.toRow).toList.asJava, Profile.schema)
  }

  /**
   * Wraps the profiles in a Payload with the given job id and serializes it with snake_case keys.
   * It returns null when profiling returns null.
   */
  def profileColumnsAsJson(spark: SparkSession,
                           df: DataFrame,
                           jobId: String,
                           topN: Int = 50,
                           numBuckets: Int = 25,
                           expectedCols: Option[Seq[String]] = None,
                           calculateHistograms: Boolean = true
  ): String = {
    import spark.implicits._

    val profiles =
      profileColumns(spark, df, topN, numBuckets, expectedCols, calculateHistograms)
    if (profiles == null) return null
    val payload = Payload(
      job = jobId,
      schema = "{}",
      data = profiles
    )
    Json.stringify(Json.toJson(payload))
  }

}
