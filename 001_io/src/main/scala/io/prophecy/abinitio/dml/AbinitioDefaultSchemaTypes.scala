/*
 * Builds a fixed catalog of record layouts. Each entry is an FFSchemaRecordDefinition that pairs
 * an FFSchemaRecord with a type name such as hive_string_t or error_info_t. The catalog is one
 * immutable list held in one object. Scala computes it once, when the object is first accessed, so
 * every reader shares the same instances. Nothing here parses or validates input; the code only
 * assembles values from the imported io.prophecy.libs row and format types. Any reading of the
 * widths, patterns or property maps happens in the code that consumes the list.
 */
package io.prophecy.abinitio.dml

import io.prophecy.libs.{
  FFCompoundSchemaRow,
  FFDateFormat,
  FFDateTimeFormat,
  FFNoDefaultVal,
  FFNumberFormat,
  FFSchemaRecord,
  FFSimpleSchemaRow,
  FFStringArrayFormat,
  FFStringFormat,
  FFStructArrayType,
  FFTypeName
}

/**
 * Holds no state besides the list below and defines no methods, so adding a layout means appending
 * another FFSchemaRecordDefinition to that list. Two shapes recur. In the first, a record named
 * with an empty string holds a single unnamed FFSimpleSchemaRow that wraps one scalar format. In
 * the second, a record named record holds named fields, and an FFCompoundSchemaRow over an
 * FFStructArrayType nests a further list of rows. Every row uses FFNoDefaultVal, so none of these
 * layouts supplies a default value for any field.
 */
object AbinitioDefaultSchemaTypes {
  /**
   * Holds 15 entries in list order, and being a plain List it does not reject a repeated name.
   * Some entries are built identically: hive_long_t and hive_bigint_t both wrap IntegerType with
   * Some(8), and hive_dml_timestamp_t and hive_timestamp_t share the pattern yyyy-MM-dd HH:mm:ss.
   * hive_timestamp_micros_t differs only by six fractional digits. error_info_t nests two levels:
   * a details array whose elements hold an attributes array of name and value strings. The
   * parameters element in pset_info_type repeats the five fields of parameter_info_type, so
   * editing one layout leaves the other unchanged.
   */
  val abinitioDefaultTypes: Seq[FFSchemaRecordDefinition] = List(
    FFSchemaRecordDefinition(
      FFSchemaRecord(
        "",
        List(
          FFSimpleSchemaRow("", FFStringFormat(FFTypeName("StringType", None), None, None), FFNoDefaultVal())
        )
      ),
      Some("hive_string_t")
    ),
    FFSchemaRecordDefinition(
      FFSchemaRecord(
        "record",
        List(
          FFSimpleSchemaRow(
            "first",
            FFNumberFormat(
              FFTypeName("IntegerType", None),
              Some(4),
              None,
              Map("signReserved" -> false, "packed" -> false, "endian" -> "big", "unsigned" -> true)
            ),
            FFNoDefaultVal()
          ),
          FFSimpleSchemaRow(
            "last",
            FFNumberFormat(
              FFTypeName("IntegerType", None),
              Some(4),
              None,
              Map("signReserved" -> false, "packed" -> false, "endian" -> "big", "unsigned" -> true)
            ),
            FFNoDefaultVal()
          )
        )
      ),
      Some("dml_range_t")
    ),
    FFSchemaRecordDefinition(
      FFSchemaRecord(
        "",
        List(FFSimpleSchemaRow("", FFNumberFormat(FFTypeName("IntegerType", None), Some(8), None), FFNoDefaultVal()))
      ),
      Some("hive_long_t")
    ),
    FFSchemaRecordDefinition(
      FFSchemaRecord(
        "",
        List(FFSimpleSchemaRow("", FFNumberFormat(FFTypeName("DoubleType", None), Some(8), None), FFNoDefaultVal()))
      ),
      Some("hive_double_t")
    ),
    FFSchemaRecordDefinition(
      FFSchemaRecord(
        "",
        List(
          FFSimpleSchemaRow(
            "",
            FFDateTimeFormat(FFTypeName("DateTimeType", None), Some("yyyy-MM-dd HH:mm:ss")),
            FFNoDefaultVal()
          )
        )
      ),
      Some("hive_dml_timestamp_t")
    ),
    FFSchemaRecordDefinition(
      FFSchemaRecord(
        "",
        List(FFSimpleSchemaRow("", FFNumberFormat(FFTypeName("IntegerType", None), Some(8), None), FFNoDefaultVal()))
      ),
      Some("hive_bigint_t")
    ),
    FFSchemaRecordDefinition(
      FFSchemaRecord(
        "",
        List(
          FFSimpleSchemaRow(
            "",
            FFDateTimeFormat(FFTypeName("DateTimeType", None), Some("yyyy-MM-dd HH:mm:ss")),
            FFNoDefaultVal()
          )
        )
      ),
      Some("hive_timestamp_t")
    ),
    FFSchemaRecordDefinition(
      FFSchemaRecord(
        "",
        List(
          FFSimpleSchemaRow("", FFDateFormat(FFTypeName("DateType", None), Some("yyyy-MM-dd")), FFNoDefaultVal())
        )
      ),
      Some("hive_dml_date_t")
    ),
    FFSchemaRecordDefinition(
      FFSchemaRecord(
        "",
        List(
          FFSimpleSchemaRow(
            "",
            FFDateTimeFormat(FFTypeName("DateTimeType", None), Some("yyyy-MM-dd HH:mm:ss.SSSSSS")),
            FFNoDefaultVal()
          )
        )
      ),
      Some("hive_timestamp_micros_t")
    ),
    FFSchemaRecordDefinition(
      FFSchemaRecord(
        "",
        List(
          FFSimpleSchemaRow(
            "",
            FFStringArrayFormat(FFTypeName("StringType", Some("")), None, None),
            FFNoDefaultVal()
          )
        )
      ),
      Some("directory_listing_type")
    ),
    FFSchemaRecordDefinition(
      FFSchemaRecord(
        "",
        List(FFSimpleSchemaRow("", FFNumberFormat(FFTypeName("LongType", None), None, None), FFNoDefaultVal()))
      ),
      Some("lookup_identifier_type")
    ),
    FFSchemaRecordDefinition(
      FFSchemaRecord(
        "record",
        List(
          FFSimpleSchemaRow("prototype", FFStringFormat(FFTypeName("StringType", None), None, None), FFNoDefaultVal()),
          FFSimpleSchemaRow(
            "analysis_level",
            FFStringFormat(FFTypeName("StringType", None), None, None),
            FFNoDefaultVal()
          ),
          FFCompoundSchemaRow(
            FFStructArrayType("parameters", None),
            List(
              FFSimpleSchemaRow("name", FFStringFormat(FFTypeName("StringType", None), None, None), FFNoDefaultVal()),
              FFSimpleSchemaRow("value", FFStringFormat(FFTypeName("StringType", None), None, None), FFNoDefaultVal()),
              FFSimpleSchemaRow(
                "value_in_file",
                FFNumberFormat(
                  FFTypeName("ByteType", None),
                  Some(1),
                  None,
                  Map("signReserved" -> false, "packed" -> false)
                ),
                FFNoDefaultVal()
              ),
              FFSimpleSchemaRow(
                "interpret_file_contents",
                FFNumberFormat(
                  FFTypeName("ByteType", None),
                  Some(1),
                  None,
                  Map("signReserved" -> false, "packed" -> false)
                ),
                FFNoDefaultVal()
              ),
              FFSimpleSchemaRow(
                "overridable",
                FFNumberFormat(
                  FFTypeName("ByteType", None),
                  Some(1),
                  None,
                  Map("signReserved" -> false, "packed" -> false)
                ),
                FFNoDefaultVal()
              )
            )
          )
        )
      ),
      Some("pset_info_type")
    ),
    FFSchemaRecordDefinition(
      FFSchemaRecord(
        "record",
        List(
          FFSimpleSchemaRow("component", FFStringFormat(FFTypeName("StringType", None), None, None), FFNoDefaultVal()),
          FFSimpleSchemaRow(
            "port_index",
            FFNumberFormat(
              FFTypeName("IntegerType", None),
              Some(4),
              None,
              Map("signReserved" -> false, "packed" -> false, "endian" -> "big")
            ),
            FFNoDefaultVal()
          ),
          FFSimpleSchemaRow("parameter", FFStringFormat(FFTypeName("StringType", None), None, None), FFNoDefaultVal()),
          FFSimpleSchemaRow("message", FFStringFormat(FFTypeName("StringType", None), None, None), FFNoDefaultVal()),
          FFCompoundSchemaRow(
            FFStructArrayType("details", None),
            List(
              FFSimpleSchemaRow("code", FFStringFormat(FFTypeName("StringType", None), None, None), FFNoDefaultVal()),
              FFSimpleSchemaRow(
                "parent_index",
                FFNumberFormat(
                  FFTypeName("IntegerType", None),
                  Some(4),
                  None,
                  Map("signReserved" -> false, "packed" -> false, "endian" -> "big")
                ),
                FFNoDefaultVal()
              ),
              FFCompoundSchemaRow(
                FFStructArrayType("attributes", None),
                List(
                  FFSimpleSchemaRow("name", FFStringFormat(FFTypeName("StringType", None), None, None), FFNoDefaultVal()),
                  FFSimpleSchemaRow("value", FFStringFormat(FFTypeName("StringType", None), None, None), FFNoDefaultVal())
                )
              )
            )
          )
        )
      ),
      Some("error_info_t")
    ),
    FFSchemaRecordDefinition(
      FFSchemaRecord(
        "record",
        List(
          FFSimpleSchemaRow("name", FFStringFormat(FFTypeName("StringType", None), None, None), FFNoDefaultVal()),
          FFSimpleSchemaRow("value", FFStringFormat(FFTypeName("StringType", None), None, None), FFNoDefaultVal()),
          FFSimpleSchemaRow(
            "value_in_file",
            FFNumberFormat(
              FFTypeName("ByteType", None),
              Some(1),
              None,
              Map("signReserved" -> false, "packed" -> false)
            ),
            FFNoDefaultVal()
          ),
          FFSimpleSchemaRow(
            "interpret_file_contents",
            FFNumberFormat(
              FFTypeName("ByteType", None),
              Some(1),
              None,
              Map("signReserved" -> false, "packed" -> false)
            ),
            FFNoDefaultVal()
          ),
          FFSimpleSchemaRow(
            "overridable",
            FFNumberFormat(
              FFTypeName("ByteType", None),
              Some(1),
              None,
              Map("signReserved" -> false, "packed" -> false)
            ),
            FFNoDefaultVal()
          )
        )
      ),
      Some("parameter_info_type")
    ),
    FFSchemaRecordDefinition(
      FFSchemaRecord(
        "record",
        List(
          FFSimpleSchemaRow(
            "file_offset",
            FFNumberFormat(
              FFTypeName("LongType", None),
              Some(8),
              None,
              Map("signReserved" -> false, "packed" -> false, "endian" -> "big", "unsigned" -> true)
            ),
            FFNoDefaultVal()
          ),
          FFSimpleSchemaRow(
            "compr_size",
            FFNumberFormat(
              FFTypeName("IntegerType", None),
              Some(4),
              None,
              Map("signReserved" -> false, "packed" -> false, "endian" -> "big", "unsigned" -> true)
            ),
            FFNoDefaultVal()
          ),
          FFSimpleSchemaRow(
            "byte_offset",
            FFNumberFormat(
              FFTypeName("IntegerType", None),
              Some(4),
              None,
              Map("signReserved" -> false, "packed" -> false, "endian" -> "big", "unsigned" -> true)
            ),
            FFNoDefaultVal()
          )
        )
      ),
      Some("bc_lookup_address_type")
    )
  )
}
