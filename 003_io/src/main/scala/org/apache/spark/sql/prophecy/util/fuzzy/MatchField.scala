/*
 * Builds fuzzy-matching settings for one column from just a field name and a style string. The
 * case class bundles the column name with its match style, preprocessing step, key-generation
 * settings and match function. The companion's factory parses the style text with
 * MatchStyle.fromString and returns a fully fixed preset for each recognised style, so no setting
 * can be tuned per field through this path. An unrecognised string throws at construction instead
 * of falling back to a default.
 */
package org.apache.spark.sql.prophecy.util.fuzzy
import org.apache.spark.sql.prophecy.util.fuzzy.enums.GenKeysType.{DIGIT_ONLY_REVERSE, DOUBLE_METAPHONE}
import org.apache.spark.sql.prophecy.util.fuzzy.enums.MatchFunctionType.{JARO, NONE_KEY_MATCH_ONLY}
import org.apache.spark.sql.prophecy.util.fuzzy.enums.MatchStyle.MatchStyle
import org.apache.spark.sql.prophecy.util.fuzzy.enums.Preprocess.Preprocess
import org.apache.spark.sql.prophecy.util.fuzzy.enums._

/**
 * Immutable per-column description; in every preset below the key type given to generateKeys is
 * repeated as matchFunction.genKeysType, so edits to a preset must change both together.
 */
case class MatchField(
  fieldName:     String,
  matchStyle:    MatchStyle,
  preProcess:    Preprocess,
  generateKeys:  GenKeys,
  matchFunction: MatchFunction
) {

  def apply(): Unit = {}

}

object MatchField {
  /**
   * The JARO-based presets (CUSTOM, NAME, ADDRESS) share threshold 0.85 and weight 1.0; the
   * key-only presets (PHONE, EXACT) use threshold 0 and weight 1.
   */
  def apply(fieldName: String, matchStyle: String): MatchField =
    // fromString yields an Option, so both a None result and a parsed style with no case here
    // reach the final branch.
    MatchStyle.fromString(matchStyle) match {
      // Identical to the NAME preset except that it uses WordMatchLevel.NONE instead of
      // CHARACTER_NO_SPACE.
      case Some(MatchStyle.CUSTOM) =>
        MatchField(
          fieldName     = fieldName,
          matchStyle    = MatchStyle.CUSTOM,
          preProcess    = Preprocess.STRIP_PUNCTUATION,
          generateKeys  = GenKeys(DOUBLE_METAPHONE, GenKeysTypeConfig(true, Nil, 4, true)),
          matchFunction = MatchFunction(
            matchFunctionType   = JARO,
            matchFunctionConfig =
              MatchFunctionConfig(WordMatchLevel.NONE, WordFrequencyType.NONE, 0),
            genKeysType         = DOUBLE_METAPHONE,
            matchThreshold      = 0.85,
            matchWeight         = 1.0
          )
        )
      case Some(MatchStyle.NAME) =>
        new MatchField(
          fieldName     = fieldName,
          matchStyle    = MatchStyle.NAME,
          preProcess    = Preprocess.STRIP_PUNCTUATION,
          generateKeys  = GenKeys(DOUBLE_METAPHONE, GenKeysTypeConfig(true, Nil, 4, true)),
          matchFunction = MatchFunction(
            matchFunctionType   = JARO,
            matchFunctionConfig = MatchFunctionConfig(
              WordMatchLevel.CHARACTER_NO_SPACE,
              WordFrequencyType.NONE,
              0
            ),
            genKeysType         = DOUBLE_METAPHONE,
            matchThreshold      = 0.85,
            matchWeight         = 1.0
          )
        )
      // Phone values skip preprocessing and use DIGIT_ONLY_REVERSE keys with NONE_KEY_MATCH_ONLY
      // rather than JARO.
      case Some(MatchStyle.PHONE) =>
        new MatchField(
          fieldName     = fieldName,
          matchStyle    = MatchStyle.PHONE,
          preProcess    = Preprocess.NONE,
          generateKeys  = GenKeys(DIGIT_ONLY_REVERSE, GenKeysTypeConfig(false, Nil, 10, false)),
          matchFunction = MatchFunction(
            matchFunctionType   = NONE_KEY_MATCH_ONLY,
            matchFunctionConfig = MatchFunctionConfig(
              WordMatchLevel.CHARACTER_NO_SPACE,
              WordFrequencyType.NONE,
              0
            ),
            genKeysType         = DIGIT_ONLY_REVERSE,
            matchThreshold      = 0,
            matchWeight         = 1
          )
        )
      // Same as the NAME preset except that the third GenKeysTypeConfig argument is 8 rather than
      // 4.
      case Some(MatchStyle.ADDRESS) =>
        new MatchField(
          fieldName     = fieldName,
          matchStyle    = MatchStyle.ADDRESS,
          preProcess    = Preprocess.STRIP_PUNCTUATION,
          generateKeys  = GenKeys(DOUBLE_METAPHONE, GenKeysTypeConfig(true, Nil, 8, true)),
          matchFunction = MatchFunction(
            matchFunctionType   = JARO,
            matchFunctionConfig = MatchFunctionConfig(
              WordMatchLevel.CHARACTER_NO_SPACE,
              WordFrequencyType.NONE,
              0
            ),
            genKeysType         = DOUBLE_METAPHONE,
            matchThreshold      = 0.85,
            matchWeight         = 1.0
          )
        )
      // Like PHONE, uses NONE_KEY_MATCH_ONLY with threshold 0 and no preprocessing, but keeps
      // DOUBLE_METAPHONE keys and passes 25 with both flags false.
      case Some(MatchStyle.EXACT) =>
        new MatchField(
          fieldName     = fieldName,
          matchStyle    = MatchStyle.EXACT,
          preProcess    = Preprocess.NONE,
          generateKeys  = GenKeys(DOUBLE_METAPHONE, GenKeysTypeConfig(false, Nil, 25, false)),
          matchFunction = MatchFunction(
            matchFunctionType   = NONE_KEY_MATCH_ONLY,
            matchFunctionConfig =
              MatchFunctionConfig(WordMatchLevel.NONE, WordFrequencyType.NONE, 0),
            genKeysType         = DOUBLE_METAPHONE,
            matchThreshold      = 0,
            matchWeight         = 1
          )
        )
      // The message echoes the raw input, e.g. "foo" gives "Unknown matchstyle foo".
      case _ => throw new Exception(s"Unknown matchstyle $matchStyle")
    }
}
