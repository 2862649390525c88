package org.apache.spark.sql.prophecy.util.fuzzy

import org.apache.spark.sql.prophecy.util.fuzzy.enums.{MatchStyle, Preprocess}
import org.apache.spark.sql.{Column, DataFrame, functions}

/**
 * Base class for fuzzy matching
 */
trait FuzzyMatch {

  /**
   * Computes the similarity distance for the given set of MatchFields
   *
   * @param matchFields - Match Fields
   * @param debugDF     - Debug Dataframe
   * @return - weighted average of the thresholded similarity scores
   */
  def similarityDistance(matchFields: Seq[MatchField], debugDF:DataFrame=null): Column = {

    def weighted(field: MatchField): Column = {
      field match {
        case MatchField(fieldName: String, matchStyle: MatchStyle.MatchStyle, preProcess: Preprocess.Preprocess, generateKeys: GenKeys, matchFunction: MatchFunction) =>
          // These references need the input to be a join aliased as df1 and df2.
          val preprocessedCols = (
            Preprocess.run(preProcess, functions.col(FuzzyMatch.df1(fieldName))),
            Preprocess.run(preProcess, functions.col(FuzzyMatch.df2(fieldName)))
          )
          val colWithKeys = (
            generateKeys.run(preprocessedCols._1),
            generateKeys.run(preprocessedCols._2)
          )

          // Debugging: Show DataFrame after preprocessing and key generation
          if (debugDF != null) {

            val dfWithPreprocessed = debugDF
              .withColumn(s"${fieldName}_df1_preprocessed", preprocessedCols._1)
              .withColumn(s"${fieldName}_df2_preprocessed", preprocessedCols._2)

            println(s"DEBUG: ${fieldName}_preprocessed")

            println(s"DEBUG: ${fieldName}_keys")

            val dfWithKeys = dfWithPreprocessed
              .withColumn(s"${fieldName}_df1_key", colWithKeys._1)
              .withColumn(s"${fieldName}_df2_key", colWithKeys._2)
            // show runs a Spark job, so the debug path adds one job per field.
            dfWithKeys.show(false)
          }

          val similarityScore = matchFunction.run(colWithKeys)
          // The comparison is strict, so a score equal to the threshold becomes 0. With threshold
          // 0.8, a score of 0.8 gives 0.0 and 0.81 is kept.
          val filteredSimilarity = functions.when(similarityScore > functions.lit(matchFunction.matchThreshold), similarityScore).otherwise(functions.lit(0.0))

          filteredSimilarity * functions.lit(matchFunction.matchWeight)
        // incomplete field definitions contribute nothing
        case _ => functions.lit(0.0)
      }
    }

    // matchFields must not be empty, because reduce on an empty list throws.
    val weightedSimilarities: List[Column] = matchFields.map(weighted).toList

    // compute weighted average
    val totalWeightedSimilarity = weightedSimilarities.reduce((a, b) => a + b)
    val totalWeight = matchFields.map(_.matchFunction.matchWeight).sum
    // Every field's weight counts here, even fields that scored 0. With weights 2 and 1 and kept
    // scores 0.9 and 0, the result is (1.8 + 0) / 3 = 0.6.
    val finalSimilarity = totalWeightedSimilarity / functions.lit(totalWeight)

    // Debugging: Show final similarity score
    if (debugDF != null) {

      println("DEBUG: Similarity values")

      val dfWithFinalSimilarity = debugDF
        .withColumn("finalSimilarity", finalSimilarity)
        .orderBy(functions.col("finalSimilarity").desc)
      // This runs one more job over debugDF after the per-field ones.
      dfWithFinalSimilarity.show(false)
    }

    finalSimilarity
  }

  def run(dataFrame: DataFrame, includeSimilarityScore: Boolean): DataFrame

}

object FuzzyMatch {
  val preprocessedCol: String => String = (col: String) => f"${col}_preprocessed"
  val keysCol: String => String = (col: String) => f"${col}_keys"
  val originalCol: String => String = (col: String) => f"${col}_original"
  val col2: String => String = (col: String) => f"${col}2"
  val df1: String => String = (col: String) => f"df1.${col}"
  val df2: String => String = (col: String) => f"df2.${col}"
  val df1Col: Column => Column = (col: Column) => Column(s"df1.${col}")
  val df2Col: Column => Column = (col: Column) => Column(s"df2.${col}")

  /**
   * As matching is being done on one single dataframe, assuming symmetric matching, we can assume the pair with record ids
   * ( 1 , 2 ) is same as ( 2 , 1 ). So we remove any pair duplicates by choosing the pairs with least record id first
   *
   * @param recordId - Record Id column
   * @param df - Dataframe with duplicate matches
   * @return Dataframe with pair duplicates removed
   */
  def removePairDuplicates(recordId: String, df: DataFrame): DataFrame = {
    // Both bounds are read before recordId is overwritten. Otherwise the second would see the new
    // value. A pair (5, 2) becomes (2, 5), so it collapses with (2, 5).
    val updatedDF = df.withColumn("tmp_greatest", functions.greatest(functions.col(recordId), functions.col(FuzzyMatch.col2(recordId))))
      .withColumn("tmp_least", functions.least(functions.col(recordId), functions.col(FuzzyMatch.col2(recordId))))
    updatedDF.withColumn(recordId, functions.col("tmp_least"))
      .withColumn(FuzzyMatch.col2(recordId), functions.col("tmp_greatest"))
      .drop("tmp_least", "tmp_greatest")
      .dropDuplicates(recordId, FuzzyMatch.col2(recordId))
  }

}
