package org.apache.spark.sql.prophecy.util.fuzzy

import org.apache.commons.text.similarity.JaroWinklerSimilarity
import org.apache.spark.sql.prophecy.util.fuzzy.enums.FieldType

class PenaltyJaroWinklerSimilarty(val penalty: Double, val fieldType: FieldType.FieldType = FieldType.ADDRESS) extends JaroWinklerSimilarity {

  /**
    * `@return` Returns 0.0 if any of the arguments are {@code null}
    */
  override def apply(left: CharSequence, right: CharSequence): java.lang.Double = {
    if (left == null || right == null) {
      0.0
    } else {
      // A penalty of exactly 0 skips word splitting and returns plain Jaro-Winkler.
      if (penalty == 0)
        super.apply(left, right)
      else applyUtil(left.toString, right.toString)
    }
  }

  private def applyUtil(str1: String, str2: String): java.lang.Double = {
    // Tokenize the input strings into words
    val words1 = str1.split("\\s+")
    val words2 = str2.split("\\s+")

    // Identify common words and non-common words
    val commonWords = words1.intersect(words2)
    val nonCommonWordsInStr1 = words1.diff(commonWords)
    val nonCommonWordsInStr2 = words2.diff(commonWords)

    // Calculate the similarity score based on the provided rules
    val commonWordSimilarity =
      // Identical strings score 1.0, so this is just 1 - penalty, e.g. 0.8 for penalty 0.2.
      if (commonWords.nonEmpty) super.apply(commonWords.mkString(" "), commonWords.mkString(" ")) * (1 - penalty) else 0.0

    val nonCommonSimilarity: Double =
      // Zero when either side has no leftover words; averaged below, that halves the score.
      if (nonCommonWordsInStr1.nonEmpty && nonCommonWordsInStr2.nonEmpty) {
        super.apply(nonCommonWordsInStr1.mkString(" "), nonCommonWordsInStr2.mkString(" "))
      } else 0.0

    // Calculate the final similarity score as the average of the two calculated scores
    if (commonWords.nonEmpty && nonCommonWordsInStr1.nonEmpty) {
      (commonWordSimilarity + nonCommonSimilarity) / 2.0
    } else if (nonCommonWordsInStr1.nonEmpty) {
      // If there are only non-common words
      nonCommonSimilarity
    } else if (commonWords.nonEmpty) {
      // If there are only common words
      commonWordSimilarity
    } else {
      // If there are no common or non-common words
      0.0
    }
  }
}
