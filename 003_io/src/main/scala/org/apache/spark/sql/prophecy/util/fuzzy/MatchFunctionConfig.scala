/*
 * Bundles a word match level, a word frequency type and a Double penalty.
 */
package org.apache.spark.sql.prophecy.util.fuzzy

case class MatchFunctionConfig(
  wordMatchLevel:    WordMatchLevel.WordMatchLevel,
  wordFrequencyType: WordFrequencyType.WordFrequencyType,
  penalty:           Double
)
