/*
 * Finds likely duplicate records within one DataFrame by pairing each row with every row that has
 * a different recordId. Each pair is scored with the inherited similarityDistance over
 * matchFields, and only pairs above threshold are kept as recordId pairs. The companion apply
 * methods build the matcher from either MatchField values or a string map.
 */
package org.apache.spark.sql.prophecy.util.fuzzy

import org.apache.spark.sql.functions.{col, lit}
import org.apache.spark.sql.prophecy.util.fuzzy.FuzzyMatch.{df1 => _df1, df2 => _df2}
import org.apache.spark.sql.{Column, DataFrame}

class FuzzyMatchPurge(val recordId: String,
                      val threshold: Double,
                      val matchFields: Seq[MatchField]) extends FuzzyMatch {

  /**
    * Performs a fuzzy match on the supplied dataset and produces results.
    *
    * @param includeSimilarityScore whether to include the similarity scores or not in output
    * @return the matched record id pairs
    */
  override def run(dataFrame: DataFrame,
          includeSimilarityScore: Boolean = false
         ): DataFrame = {

    val selectedColumns: Seq[Column] = Seq(col(_df1(recordId)).as(recordId), col(_df2(recordId)).as(FuzzyMatch.col2(recordId)))
    val outputCols: Seq[Column] = if (includeSimilarityScore) selectedColumns :+ col("similarityScore")
    else selectedColumns

    // A self cross join yields n squared rows before filtering; dropping equal recordIds keeps a
    // row from matching itself, yet both (a, b) and (b, a) survive.
    val crossJoinedDF = dataFrame
      .alias("df1")
      .crossJoin(dataFrame.alias("df2"))
      .where(col(_df1(recordId)) =!= col(_df2(recordId)))

    val outputDF = crossJoinedDF
      .withColumn("similarityScore", similarityDistance(matchFields, null)
      )
      .filter(col("similarityScore") > lit(threshold))
      .select(outputCols: _*)

    FuzzyMatch.removePairDuplicates(recordId, outputDF)
  }

}

object FuzzyMatchPurge {

  def apply(recordId: String,
            threshold: Double,
            matchFields: Seq[MatchField]): FuzzyMatchPurge =
    new FuzzyMatchPurge(recordId, threshold, matchFields)

  def apply(recordId: String,
            threshold: Double,
            matchFieldsMap: Map[String, String]): FuzzyMatchPurge = {
    // Each map key becomes the first MatchField argument and its value the second, in the map's
    // key iteration order.
    val matchFields = matchFieldsMap.keys.map(key => MatchField(key, matchFieldsMap(key))).toSeq
    new FuzzyMatchPurge(recordId, threshold, matchFields)
  }

}
