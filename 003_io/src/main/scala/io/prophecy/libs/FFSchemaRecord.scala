package io.prophecy.libs

import org.apache.spark.sql.types._

case class FFSchemaRecord(recordType: String, rows: Seq[FFSchemaRow])
    extends FFAST {

  def toScala: String =
    "FFSchemaRecord(\"" + recordType + "\", " + rows
      .map(
        _.toScala
      ) + ") "

  /**
   * Maps each row to exactly one field, keeping row order, so the record's StructType has one
   * field per row.
   */
  private def toSpark(rows: Seq[FFSchemaRow]): Seq[StructField] = {
    rows.map {
      case simpleSchemaRow: FFSimpleSchemaRow =>
        val columnName = simpleSchemaRow.name
        val format = simpleSchemaRow.format
        val defaultVal = simpleSchemaRow.value
        val dataType = format match {
          case numberFormat: FFNumberFormat
              // A decimal needs a precision to become DecimalType (scale defaults to 0); one
              // without a precision falls through to StringType.
              if numberFormat.name != null && numberFormat.name.name == "DecimalType" && numberFormat.precision.isDefined =>
            DecimalType(numberFormat.precision.get, numberFormat.scale.getOrElse(0))
          // This case must stay ahead of the plain IntegerType case below, or unsigned integers of
          // precision 4 to 7 would map to IntegerType.
          case numberFormat: FFNumberFormat
              if numberFormat.name != null && numberFormat.name.name == "IntegerType" && numberFormat.precision.isDefined && numberFormat.miscProperties
                .getOrElse("unsigned", false)
                .asInstanceOf[Boolean] && numberFormat.precision.get >= 4 && numberFormat.precision.get < 8 =>
            // Special handling for unsigned integers as we can't express their full range in signed Java types:
            //   Integers with precision <= 3 will fit easily into Java's 4-byte Integer type.
            //   Integers with precision >= 4 (and <8) will not fit into Java's 4-byte integer, so we store them in an 8-byte Long type.
            //   Integers with precision of 8 (or more, for some reason) will be too large even for Java's 8-byte long,
            //     so we don't handle those here, and just fall back to treating them as a regular Long or Integer
            //     (much as we would for signed integers of the same size).
            // Unsigned decimals and unsigned floats get no special handling.
            LongType
          case numberFormat: FFNumberFormat
              if numberFormat.name != null && numberFormat.name.name == "IntegerType" =>
            IntegerType
          case numberFormat: FFNumberFormat
              if numberFormat.name != null && numberFormat.name.name == "LongType" =>
            LongType
          // The element type comes from recursing on a one-row Seq with the matching scalar
          // format, so array elements get the same mapping as single values.
          case numberArrayFormat: FFNumberArrayFormat =>
            ArrayType(
              toSpark(
                Seq(
                  FFSimpleSchemaRow(
                    columnName,
                    FFNumberFormat(
                      numberArrayFormat.name,
                      numberArrayFormat.precision,
                      numberArrayFormat.scale,
                      numberArrayFormat.miscProperties
                    ),
                    defaultVal
                  )
                )
              ).head.dataType
            )
          case stringArrayFormat: FFStringArrayFormat =>
            ArrayType(
              toSpark(
                Seq(
                  FFSimpleSchemaRow(
                    columnName,
                    FFStringFormat(
                      stringArrayFormat.name,
                      stringArrayFormat.precision
                    ),
                    defaultVal
                  )
                )
              ).head.dataType
            )
          // Any other format, including number formats with a null or unrecognised name, becomes
          // StringType.
          case _ => StringType
        }
        StructField(columnName, dataType)
      case compoundSchemaRow: FFCompoundSchemaRow =>
        compoundSchemaRow.compound match {
          case a: FFStructArrayType =>
            StructField(
              a.name1,
              ArrayType(
                StructType(toSpark(compoundSchemaRow.rows))
              )
            )
          // name.get throws if this compound has no name.
          case c =>
            StructField(
              c.name.get,
              StructType(toSpark(compoundSchemaRow.rows))
            )
        }
      // Only the inner row's field is kept; the condition leaves no trace in the Spark schema.
      case conditionalSchemaRow: FFConditionalSchemaRow =>
        toSpark(Seq(conditionalSchemaRow.schemaRow)).head
      // Every other row kind, include rows among them, throws here.
      case _ => throw new Exception
    }
  }

  override def toSpark: StructType =
    StructType(toSpark(rows))

  override def toString: String =
    recordType match {
      // Empty rows give "void()". Otherwise the first row must be a simple row with a void format
      // or the casts throw, and a missing size prints 0.
      case "void" => {
        "void(" +
          (if (rows.isEmpty) ""
           else
             rows.head
               .asInstanceOf[FFSimpleSchemaRow]
               .format
               .asInstanceOf[FFVoidFormat]
               .size
               .getOrElse(0)) + ")"
      }
      case "" => rows.map(_.toString).mkString("\n")
      case _ =>
        val newRecordType =
          if (recordType != "record") recordType + " record" else recordType
        // Include rows are moved above the header wherever they sit: "union" with rows [field,
        // include] prints the include line, "union record", the field, then "end".
        val (includeRows, otherRows) =
          rows.partition(_.isInstanceOf[FFIncludeFileRow])
        includeRows
          .map(_.toString)
          .mkString("\n") + "\n" + newRecordType + "\n" + otherRows
          .map(_.toString)
          .mkString("\n") + "\nend"
    }

}
