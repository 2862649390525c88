/*
 * Scores how closely two columns of generated phonetic keys agree, by wrapping Scala functions as
 * Spark UDFs. A MatchFunction is built with a function type, a config and a key type; run picks
 * the UDF for that pair and applies it to both columns, giving a Double column. Any unhandled
 * combination throws when run builds the expression, before any row is read.
 */
package org.apache.spark.sql.prophecy.util.fuzzy

import org.apache.spark.sql.Column
import org.apache.spark.sql.functions.udf
import org.apache.spark.sql.prophecy.util.fuzzy.enums.{GenKeysType, MatchFunctionType}

case class MatchFunction(matchFunctionType: MatchFunctionType.MatchFunctionType,
                         matchFunctionConfig: MatchFunctionConfig,
                         genKeysType: GenKeysType.GenKeysType,
                         matchThreshold: Double,
                         matchWeight: Double) {

  /**
   * The key type sets the expected column shape: DOUBLE_METAPHONE columns hold (primary,
   * alternate) pairs, while DIGIT_ONLY_REVERSE columns hold single strings.
   */
  def run(columns: (Column, Column)): Column = {
    matchFunctionType match {
      case MatchFunctionType.JARO =>
        genKeysType match {
          case GenKeysType.DOUBLE_METAPHONE => jaroDistanceDoubleMetaphoneUDF(columns._1, columns._2)
          case _ => throw new Exception(s"Unknown genKeysType $genKeysType for matchFunctionType $matchFunctionType")
        }
      case MatchFunctionType.NONE_KEY_MATCH_ONLY =>
        genKeysType match {
          case GenKeysType.DOUBLE_METAPHONE => noneMatchDoubleMetaphoneUDF(columns._1, columns._2)
          case GenKeysType.DIGIT_ONLY_REVERSE => noneMatchSingleMetaphoneUDF(columns._1, columns._2)
          case _ => throw new Exception(s"Unknown genKeysType $genKeysType for matchFunctionType $matchFunctionType")
        }
      case _ => throw new Exception(s"Unknown matchFunctionType $matchFunctionType")
    }
  }

  /**
   * Compares primary with primary and alternate with alternate and keeps the lower score, so 0.9
   * and 0.7 give 0.7 and both keys must be close for a high result.
   */
  private def jaroDistanceDoubleMetaphoneUDF =
    udf((meta1: (String, String), meta2: (String, String)) => {
      val similarity = new PenaltyJaroWinklerSimilarty(matchFunctionConfig.penalty)
      // With CHARACTER_NO_SPACE, spaces are removed first, so "AB C" and "ABC" are compared as the
      // same string.
      val score1 = if (matchFunctionConfig.wordMatchLevel == WordMatchLevel.CHARACTER_NO_SPACE) {
        similarity.apply(meta1._1.replace(" ", ""), meta2._1.replace(" ", ""))
      } else {
        similarity.apply(meta1._1, meta2._1)
      }
      val score2 = if (matchFunctionConfig.wordMatchLevel == WordMatchLevel.CHARACTER_NO_SPACE) {
        similarity.apply(meta1._2.replace(" ", ""), meta2._2.replace(" ", ""))
      } else {
        similarity.apply(meta1._2, meta2._2)
      }
      math.min(score1, score2)
    })

  // 1.0 when any primary/alternate key of one side equals any key of the other side
  private def noneMatchDoubleMetaphoneUDF =
    udf((meta1: (String, String), meta2: (String, String)) => {
      val meta1Primary = meta1._1
      val meta1Alternate = meta1._2
      val meta2Primary = meta2._1
      val meta2Alternate = meta2._2

      // The match applies to the whole disjunction and turns its Boolean into 1.0 or 0.0.
      meta1Primary == meta2Primary ||
        meta1Primary == meta2Alternate ||
        meta1Alternate == meta2Primary ||
        meta1Alternate == meta2Alternate match {
        case false => 0.0
        case true => 1.0
      }
    })

  private def noneMatchSingleMetaphoneUDF =
    // Scala == treats two nulls as equal, so a pair of null keys scores 1.0.
    udf((key1: String, key2: String) => if (key1 == key2) 1.0 else 0.0)

}
