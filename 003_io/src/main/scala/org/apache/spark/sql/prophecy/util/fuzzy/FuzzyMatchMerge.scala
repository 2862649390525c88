package org.apache.spark.sql.prophecy.util.fuzzy

import com.typesafe.scalalogging.LazyLogging
import org.apache.spark.sql.functions.{col, lit}
import org.apache.spark.sql.prophecy.util.fuzzy.FuzzyMatch.{df1 => _df1, df2 => _df2}
import org.apache.spark.sql.{Column, DataFrame}

class FuzzyMatchMerge(val recordId: String,
                      val sourceId: String,
                      val threshold: Double,
                      val matchFields: Seq[MatchField]) extends FuzzyMatch with LazyLogging {

  /**
    * Performs a fuzzy match between records of different sources and produces results.
    *
    * @param includeSimilarityScore whether to include the similarity scores or not in output
    * @return the matched record id pairs
    */
  override def run(dataFrame: DataFrame,
          includeSimilarityScore: Boolean = false
         ): DataFrame = {

    // Columns are qualified by the df1/df2 aliases set on the join, and the second id is renamed
    // with col2 so both ids can share one output row.
    val selectedColumns: Seq[Column] = Seq(col(_df1(recordId)).as(recordId), col(_df2(recordId)).as(FuzzyMatch.col2(recordId)))
    val outputCols: Seq[Column] = if (includeSimilarityScore) selectedColumns :+ col("similarityScore")
    else selectedColumns

    // Null source ids are filtered out, so rows with a null sourceId never take part in any pair.
    val distinctSourcesDF = dataFrame.select(col(sourceId)).distinct().filter(col(sourceId).isNotNull).cache()
    val distinctSources = distinctSourcesDF.collect().map(_.get(0).toString)
    distinctSourcesDF.unpersist()

    if (distinctSources.length < 2) {
      logger.warn(s"At least two distinct sourceIds are required, found ${distinctSources.length}")
    }

    // Generate all pairs of distinct sources
    val sourcePairs = for {
      i <- distinctSources.indices
      // Starting j at i + 1 compares each unordered source pair once and never a source with
      // itself. For example, three sources give three pairs.
      j <- (i + 1) until distinctSources.length
    } yield (distinctSources(i), distinctSources(j))

    // Perform fuzzy match for each pair of distinct sources
    val matchedDataFrames = sourcePairs.map { case (sourceA, sourceB) =>
      // Filter dataframes based on sourceId
      val firstSourceDF = dataFrame.filter(col(sourceId) === sourceA)
      val secondSourceDF = dataFrame.filter(col(sourceId) === sourceB)

      // Pair every record of the first source with every record of the second one
      val crossJoinedDF = firstSourceDF
        .alias("df1")
        .crossJoin(secondSourceDF.alias("df2"))
        .where(col(_df1(recordId)) =!= col(_df2(recordId)))
      // Only pairs scoring strictly above the threshold are kept. A score equal to the threshold
      // is dropped.
      val outputDF = crossJoinedDF
        .withColumn("similarityScore", similarityDistance(matchFields, null))
        .filter(col("similarityScore") > lit(threshold))
        .select(outputCols: _*)

      outputDF
    }

    // union matches columns by position. Every per-pair frame is selected through the same
    // outputCols, so their column order agrees.
    val finalResultDF = matchedDataFrames.reduceOption((df1, df2) => df1.union(df2)).getOrElse(
      dataFrame.limit(0).alias("df1")
        .crossJoin(dataFrame.limit(0).alias("df2"))
        .withColumn("similarityScore", similarityDistance(matchFields, null))
        .select(outputCols: _*))
    finalResultDF.show(false)
    // Remove pair wise duplicates from the final result
    FuzzyMatch.removePairDuplicates(recordId, finalResultDF)

  }

}

object FuzzyMatchMerge {

  def apply(recordId: String,
            sourceId: String,
            threshold: Double,
            matchFields: Seq[MatchField]): FuzzyMatchMerge =
    new FuzzyMatchMerge(recordId, sourceId, threshold, matchFields)

  def apply(recordId: String,
            sourceId: String,
            threshold: Double,
            matchFieldsMap: Map[String, String]): FuzzyMatchMerge = {
    // This builds one MatchField per map key. Map key order is not fixed, so matchFields order may
    // vary.
    val matchFields = matchFieldsMap.keys.map(key => MatchField(key, matchFieldsMap(key))).toSeq
    new FuzzyMatchMerge(recordId, sourceId, threshold, matchFields)
  }

}
