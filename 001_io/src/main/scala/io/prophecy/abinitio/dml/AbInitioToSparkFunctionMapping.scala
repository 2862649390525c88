/*
 * Renames functions and rewrites date-time format patterns when expressions are turned into Spark
 * code, and tells whether a name belongs to the helper library. getSparkFunctionName turns a
 * source function name into a Spark or helper name, using the argument count to pick variants.
 * getScalaFunctionFromSparkFunction turns a Spark-side name into the name of the Scala helper that
 * implements it, mostly by adding a leading underscore. getSparkDateTimeFormat and
 * getAbinitioTimeFormatFromSparkDateTimeFormat convert format patterns in opposite directions
 * through ordered regex replacements. The three predicates at the end test membership in fixed
 * name lists, and no method keeps state.
 */
package io.prophecy.abinitio.dml

object AbInitioToSparkFunctionMapping {

  // Maps a Spark function name to the name of the Scala helper that implements it
  def getScalaFunctionFromSparkFunction(functionName: String): String =
    // Cases are tried top to bottom and the first match wins, so a name listed in more than one
    // case takes the earliest; for example "abs" hits the underscore list and gives "_abs", the
    // same result "math_abs" gets from its own case further down.
    functionName match {
      // Both spellings share one helper, so "substring" yields "substring_scala" and not the
      // underscore form.
      case "string_substring" | "substring" => "substring_scala"
      // Every name in this alternative keeps its spelling behind a leading underscore, e.g.
      // "string_split" becomes "_string_split" and "now" becomes "_now".
      case "string_split" | "string_split_no_empty" | "concat" | "force_error" |
          "string_join" | "re_replace" | "is_blank" | "re_index" |
          "string_index" | "first_defined" | "starts_with" | "ends_with" |
          "string_replace_first" | "string_replace" | "isnull" |
          "file_information" | "now" | "first_without_error" |
          "re_get_match" | "random_string_value" | "string_is_numeric" |
          "re_match_replace" | "rtrim" | "ltrim" | "string_filter" |
          "string_like" | "type_info" | "read_file" | "decimal_lpad" |
          "string_lrtrim" | "decimal_strip" | "string_pad" | "string_lpad" |
          "length" | "record_info" | "directory_listing" | "string_rindex" |
          "string_prefix" | "print_error" | "string_representation" | "eval" |
          "today" | "datetime_add" | "multifile_information" |
          "string_length" | "string_filter_out" | "string_upcase" | "upper" |
          "lower" | "lookup" | "is_valid" | "char_string" |
          "string_from_hex" | "string_to_hex" | "string_compare" |
          "date_month_end" | "datediff" | "unix_timestamp" | "lookup" |
          "lookup_row" | "lookup_first" | "lookup_last" |
          "lookup_reverse_row" | "createLookup" | "lookup_count" |
          "lookup_match" | "math_min" | "error_if_null" |
          "date_add_months" | "datetime_difference_months" |
          "datetime_difference_abs" | "deflate" | "unique_identifier" |
          "is_empty" | "abs" | "re_get_matches" | "not" | "bv_or" |
          "bv_and" | "bv_vector_or" | "bv_difference" | "bv_all_zeros" |
          "bv_from_index_vector" | "bv_count_one_bits" | "bv_indices" |
          "decimal_round_even" | "math_max" | "math_min" | "string_char" |
          "decimal_round" | "mean" | "variance" | "is_not_null" | "log10" |
          "floor" | "murmur" | "raw_data_concat" | "spark_partition_id" |
          "monotonically_increasing_id" =>
        "_" + functionName

      case "array" | "vector_append" => "Array"

      // These renames point several spellings at one helper, e.g. "datetime_difference_days"
      // yields "_datediff" and "hex" yields "_string_to_hex".
      case "math_abs"                              => "_abs"
      case "date_difference_days" | "datetime_difference_days" => "_datediff"
      case "hex"                                   => "_string_to_hex"
      case "record_info_with_includes"             => "_record_info"
      // These three give names without the underscore prefix, e.g. "pow" yields "math_pow" and
      // "ceil" yields "ceiling".
      case "log"                                   => "math_log"
      case "pow"                                   => "math_pow"
      case "ceil"                                  => "ceiling"
      // The guard form acts like a literal match: only the exact string "split" gives
      // "_string_split".
      case split if split == "split"               => "_string_split"
      // disabled: regexp_replace is handled by the next case
      case "regexp_replace" if false               => "_re_replace"
      // Yields "_string_replace" for "regexp_replace"; "trim" and "array_join" below are handled
      // the same way and give "_string_lrtrim" and "_string_join".
      case replace if replace == "regexp_replace" => "_string_replace"
      // "re_replace_first" is what getSparkFunctionName returns for "string_replace_first", so
      // chaining the two methods turns "string_replace_first" into "_string_replace_first".
      case "re_replace_first"                     => "_string_replace_first"
      case trim if trim == "trim"                 => "_string_lrtrim"
      case join if join == "array_join"           => "_string_join"
      // Unlisted names, the empty string included, come back unchanged.
      case default                                => default
    }

  /**
   * argumentsLength matters only for names whose helper has a variant with extra parameters; a
   * zero or negative count simply picks the base form.
   */
  def getSparkFunctionName(functionName: String,
                           argumentsLength: Int): String =
    functionName match {
      case "string_concat"                          => "concat"
      case "string_split"                           => "split"
      case "string_lrtrim"                          => "trim"
      // Several source names collapse onto one target, e.g. both "is_null" and "is_failure" become
      // "isnull".
      case "is_null" | "is_failure"                 => "isnull"
      case "is_error"                               => "isnan"
      case "math_acos"                              => "acos"
      case "accumulation"                           => "collect_list"
      case "math_sin"                               => "sin"
      case "math_cos"                               => "cos"
      case "math_asin"                              => "asin"
      case "math_abs"                               => "abs"
      case "string_ltrim"                           => "ltrim"
      // Cases run in order, so "today1" stops here and yields "today", while "now1" reaches the
      // next case and yields "now".
      case "today1"                                 => "today"
      case "now1" | "today1"                        => "now"
      case "force_abort"                            => "force_error"
      case "string_join"                            => "array_join"
      case "ceiling"                                => "ceil"
      case "this_partition"                         => "spark_partition_id"
      case "math_pow"                               => "pow"
      case "date_difference_days" | "datetime_difference_days" => "datediff"
      case "string_trim"                            => "rtrim"
      case "string_to_hex"                          => "hex"
      case "string_downcase"                        => "lower"
      case "string_upcase"                          => "upper"
      case "vector_append"                          => "array"
      case "utc_now"                                => "unix_timestamp"
      case "vector_max"                             => "array_max"
      case "vector_min"                             => "array_min"
      case "vector_concat"                          => "array_union"
      case "re_split_no_empty"                      => "string_split_no_empty"
      case "re_split"                               => "string_split"
      case "lookup_match_local"                     => "lookup_match"
      case "math_log"                               => "log"
      case "lookup_local"                           => "lookup"
      case "lookup_count_local"                     => "lookup_count"
      case "math_log10"                             => "log10"
      // Only these exact upper-case spellings are lowered, e.g. "TO_DATE" becomes "to_date";
      // "To_Date" is not matched and falls through unchanged.
      case "LTRIM" | "TO_DATE" | "RTRIM" | "MD5" | "TO_CHAR" | "ISNULL" =>
        functionName.toLowerCase
      // With more than two arguments the offset variant is chosen: ("string_rindex", 3) gives
      // "string_rindex_with_offset" and ("string_rindex", 2) keeps "string_rindex". The cases
      // below for re_get_match, string_index, re_index, re_get_matches, string_pad and string_like
      // use the same threshold.
      case "string_rindex" =>
        argumentsLength match {
          case count if count > 2 => "string_rindex_with_offset"
          case _                  => "string_rindex"
        }
      case "re_get_match" =>
        argumentsLength match {
          case count if count > 2 => "re_get_match_with_index"
          case _                  => "re_get_match"
        }
      // Only record_info and type_info with two or more arguments get the suffix, e.g.
      // ("type_info", 2) gives "type_info_with_includes". With one argument no later case matches
      // either, so the default returns the name unchanged.
      case pattern if Seq("record_info", "type_info").contains(pattern) && argumentsLength > 1 => functionName + "_with_includes"
      case "string_index" =>
        argumentsLength match {
          case count if count > 2 => "string_index_with_offset"
          case _                  => "string_index"
        }
      // disabled: re_replace keeps its own name
      case "re_replace" if false =>
        true match {
          case _ if (argumentsLength == 3) => "regexp_replace"
          case _                           => "re_replace"
        }
      case "re_index" =>
        argumentsLength match {
          case count if count > 2 => "re_index_with_offset"
          case _                  => "re_index"
        }
      case "re_get_matches" =>
        argumentsLength match {
          case count if count > 2 => "re_get_matches_with_offset"
          case _                  => "re_get_matches"
        }
      case "string_pad" =>
        argumentsLength match {
          case count if count > 2 => "string_pad_with_char"
          case _                  => "string_pad"
        }
      // The threshold here is higher: the offset variant needs four or more arguments, so
      // ("re_match_replace_all", 3) stays "re_match_replace_all".
      case "re_match_replace_all" =>
        argumentsLength match {
          case count if count > 3 => "re_match_replace_all_with_offset"
          case _                  => "re_match_replace_all"
        }
      case "string_replace_first" => "re_replace_first"
      // Catches any lookup_*_local name not handled above and drops its last six characters, the
      // length of "_local", so "lookup_first_local" becomes "lookup_first"; the explicit lookup
      // cases above give the same stripped results.
      case s if s.startsWith("lookup_") && s.endsWith("_local") => s.substring(0, s.length - 6)
      case "string_like" =>
        argumentsLength match {
          case count if count > 2 => "string_like_with_escape"
          case _                  => functionName
        }
      case default => default
    }

  /**
   * The input is upper-cased first, so tokens are recognised whatever their case, and each
   * replaceAll takes a regex applied over the whole string in turn. For example "yyyy-mm-dd
   * hh24:mi:ss" is upper-cased, then DD, MI, YYYY, HH24 and SS are rewritten, ending as
   * "yyyy-MM-dd HH:mm:ss" with the month's MM untouched.
   */
  def getSparkDateTimeFormat(format: String): String = {
    // Longer tokens are replaced before their shorter parts (DDD before DD, YYYY before YY), and
    // JJJ becomes DDD only after DD has been lowered, so the new day-of-year token is left alone.
    // HH24 is parked as lower-case "hh24" so the later HH to hh rule for 12-hour hours cannot
    // catch it.
    var sparkFormat = format
      .toUpperCase()
      .replaceAll("DDD", "EEE")
      .replaceAll("DD", "dd")
      .replaceAll("JJJ", "DDD")
      .replaceAll("MI", "mm")
      .replaceAll("PM", "a")
      .replaceAll("YYYY", "yyyy")
      .replaceAll("YY", "yy")
      .replaceAll("CC", "yy")
      .replaceAll("HH1224", "hh24")
      .replaceAll("HH12", "hh")
      .replaceAll("HH24", "hh24")
      .replaceAll("HH", "hh")
      .replaceAll("SS", "ss")
      .replaceAll("AM", "a")
      .replaceAll("NNN", "SSS")

    // Only now does the parked "hh24" become Spark's 24-hour "HH"; the plus in "+ZO:NE" is escaped
    // because replaceAll reads it as a regex.
    sparkFormat = sparkFormat
      .replaceAll("hh24", "HH")
      .replaceAll("\\+ZO:NE", "z")

    // Unquoted letters in a Spark pattern are read as pattern symbols, so a literal T separator is
    // quoted: "YYYY-MM-DDTHH24:MI:SS" ends as "yyyy-MM-dd'T'HH:mm:ss". Every T is wrapped, and a
    // pattern already holding a quoted 'T' is left as it is.
    if (!sparkFormat.contains("'T'") && sparkFormat.contains("T")) {
      sparkFormat = sparkFormat.replaceAll("T", "'T'")
    }

    sparkFormat
  }

  /**
   * No case change is applied, so the rules match only exact-case Spark letters; "yyyy-MM-dd
   * HH:mm:ss" becomes "YYYY-MM-DD HH24:MI:SS", the reverse of the getSparkDateTimeFormat example.
   */
  def getAbinitioTimeFormatFromSparkDateTimeFormat(format: String): String =
    // HH is widened to HH24 before any hh rule runs, and DDD becomes JJJ before EEE becomes DDD,
    // so day-of-year and day-name fields stay apart. The quotes around T come off last, e.g.
    // "yyyy-MM-dd'T'HH:mm:ss" gives "YYYY-MM-DDTHH24:MI:SS".
    format
      .replaceAll("HH", "HH24")
      .replaceAll("DDD", "JJJ")
      .replaceAll("EEE", "DDD")
      .replaceAll("dd", "DD")
      .replaceAll("mm", "MI")
      .replaceAll("a", "PM")
      .replaceAll("yyyy", "YYYY")
      .replaceAll("yy", "YY")
      .replaceAll("hh", "HH12")
      .replaceAll("hh", "HH")
      .replaceAll("ss", "SS")
      .replaceAll("a", "AM")
      .replaceAll("SSS", "NNN")
      .replaceAll("'T'", "T")

  /**
   * True only when funcName exactly matches an entry; the test is case-sensitive, so "String_Pad"
   * gives false. The list is a local lazy value, so it is built again on each call and searched
   * linearly.
   */
  def isProphecyLibsUDF(funcName: String): Boolean = {
    lazy val udfList = List(
      "string_pad",
      "string_index_with_offset",
      "string_filter",
      "generate_sequence",
      "re_get_match_with_index",
      "multi_regex_match",
      "string_filter_out",
      "number_grouping",
      "re_get_match",
      "re_index_with_offset",
      "file_information",
      "multifile_information",
      "re_index",
      "string_split_no_empty",
      "adjustCenturyDateInCyyFormat",
      "string_split",
      "string_suffix",
      "type_info",
      "record_info",
      "type_info_with_includes",
      "record_info_with_includes",
      "read_file",
      "isNullOrBlank",
      "isNotNullAndNotBlank",
      "isNotEqualToValue",
      "getDefaultedElseTrimmed",
      "unique_identifier",
      "hash_MD5",
      "hash_SHA1",
      "string_like",
      "string_like_with_escape",
      "re_split_no_empty",
      "string_index",
      "string_rindex",
      "string_rindex_with_offset",
      "make_byte_flags",
      "translate_bytes",
      "test_characters_all",
      "string_convert_explicit",
      "cross_join_index_range",
      "is_blank_udf",
      "getByteFromByteArray",
      "getShortFromByteArray",
      "getIntFromByteArray",
      "url_encode_escapes",
      "force_error",
      "getLongFromByteArray",
      "getLongArrayFromByteArray",
      "getIntArrayFromByteArray",
      "murmur",
      "eval",
      "truncateMicroSeconds",
      "string_cleanse",
      "canonical_representation",
      "directory_listing",
      "string_representation",
      "datetime_difference",
      "instr_udf",
      "instr_extended_udf",
      "encode_date",
      "date_month_end",
      "is_bzero",
      "readBytesIntoLong",
      "readBytesIntoInteger",
      "writeLongToBytes",
      "decodeString",
      "encodeString",
      "writeIntegerToBytes",
      "sign_explicit_Udf",
      "sign_reserved_Udf",
      "first_defined_for_double_Udf",
      "string_replace_first",
      "string_replace_in_loop",
      "string_replace_first_in_loop",
      "string_concat_in_loop",
      "datetime_add",
      "convert_to_EST",
      "string_pad_with_char",
      "decodeBytes",
      "encodeBytes",
      "readBytesStringIntoLong",
      "readBytesStringIntoInteger",
      "packedBytesToDecimal",
      "packedBytesStringToDecimal",
      "bigDecimalToPackedBytes",
      "decode_datetime_as_local",
      "xmlToJSON",
      "string_from_hex",
      "string_to_hex",
      "decode_datetime",
      "splitIntoMultipleColumnsUdf",
      "char_string",
      "starts_with",
      "ends_with",
      "is_blank",
      "decimal_lpad",
      "decimal_truncate",
      "deflate",
      "vector_stdev",
      "vector_avg",
      "bv_or",
      "bv_and",
      "bv_vector_or",
      "bv_difference",
      "bv_all_zeros",
      "bv_from_index_vector",
      "bv_count_one_bits",
      "bv_indices",
      "raw_data_concat",
      "isTrueAndNotNull",
      "re_match_replace_all_with_offset",
      "re_match_replace_all",
      "ds_remove_from_list",
      "timestampfromsecondsince",
      "ds_timestampfromsecondsince",
      "ereplace",
      "ds_ereplace",
      "alpha",
      "ds_alpha",
      "substrings",
      "ds_substrings",
      "ds_crc32",
      "convertjulian",
      "ds_convertjulian",
      "trim3",
      "ds_trim3",
      "iconv",
      "ds_iconv",
      "oconv",
      "ds_oconv",
      "ebcdic",
      "ds_ebcdic",
      "datastage_date_add",
      "ds_date_add",
      "dcount",
      "ds_dcount",
      "field3",
      "ds_field3",
      "field",
      "ds_field",
      "convert",
      "ds_convert",
      "ds_locate",
      "ds_juliandayfromdate",
      "ds_datefromjulianday",
      "index",
      "raw_data_substring",
      "convertFromCodePage",
      "convertToCodePage",
      "medianOfArray",
      "haversine",
      "avgIncludingNull",
      "avgExcludingNull",
      "decomposeUnicodeForMatch",
      "findNth",
      "strcspn",
      "strspn",
      "encodeUrl",
      "evaluateAlteryxExpression",
      "evaluateAlteryxBooleanExpression"
    )
    // contains compares with ==, so a null name gives false rather than throwing.
    udfList.contains(funcName)
  }

  /**
   * Same exact, case-sensitive test as isProphecyLibsUDF over a separate list; names such as
   * "string_pad" and "starts_with" sit in both lists, so both predicates return true for them.
   */
  def isProphecyLibsColumnFunction(funcName: String): Boolean = {
    val sparkFunctionList = List(
      "string_substring",
      "string_prefix",
      "string_lrepad",
      "decimal_round_up",
      "decimal_round_down",
      "decimal_round_even",
      "decimal_round",
      "decimal_truncate",
      "date_add_months",
      "lastElementInCurrentWindow",
      "collectDistintLastInCurrentWindow",
      "collectListInCurrentWindow",
      "collectListInPreviousWindow",
      "datetime_add_months",
      "string_repad",
      "string_pad",
      "re_replace",
      "re_replace_first",
      "string_lpad",
      "math_min",
      "math_max",
      "format_decimal",
      "decimal_strip",
      "string_replace",
      "string_is_alphabetic",
      "string_is_numeric",
      "starts_with",
      "ends_with",
      "decimal_lrepad",
      "string_char",
      "decimal_lpad",
      "datetime_from_unixtime",
      "string_suffix",
      "scanf_long",
      "scanf_double",
      "string_join",
      "zip_eventInfo_arrays",
      "getFieldFromStructByPosition",
      "replace_null_with_blank",
      "from_xml",
      "xml_split",
      "numberOfPartitions",
      "findLastElement",
      "string_length",
      "findFirstElement",
      "findFirstNonBlankElement",
      "getColumnInSecondArrayByFirstNonBlankPositionInFirstArray",
      "getColumnInSecondArrayByFirstArrayPosition",
      "schemaRowCompareResult",
      "flattenStructSchema",
      "is_blank",
      "is_not_blank",
      "is_not_null",
      "directory_listing_scala",
      "is_valid_python_bridge",
      "now",
      "datetime_difference_hours",
      "datetime_difference_minutes",
      "datetime_difference_seconds",
      "warning",
      "string_compare",
      "timezone_to_utc",
      "today",
      "isNullOrEmpty",
      "generate_sequence",
      "make_constant_vector",
      "hash_SHA512",
      "replaceBlankColumnWithNull",
      "first_defined",
      "sign_explicit",
      "sign_reserved",
      "from_sv",
      "remove_non_digit",
      "multi_regex_replace_with_char_conversion",
      "date_difference_days",
      "date_to_int",
      "is_ascii",
      "is_numeric_ascii",
      "is_valid_date",
      "YJJJ_to_YYYYJJJ",
      "yyyyMMdd_to_YYYYJJJ",
      "getFebruaryDay",
      "replaceNullWithDefaultValues"
    )
    sparkFunctionList.contains(funcName)
  }

  /**
   * The UDF list is checked first, and the column list is scanned only when that check fails.
   */
  def isProphecyLibsSparkFunction(funcName: String): Boolean =
    isProphecyLibsUDF(funcName) || isProphecyLibsColumnFunction(funcName)

}
