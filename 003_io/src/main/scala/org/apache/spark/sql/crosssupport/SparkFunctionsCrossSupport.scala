/*
 * Builds Spark column expressions and reads file metadata through Hadoop file systems. The public
 * replaceNullWithDefaultValues parses a DML schema string and hands a parsed FFSchemaRecord to a
 * private overload. That overload walks each row with the recursive replaceNullWithDefaultValue,
 * which wraps fields in coalesce with their literal defaults and rebuilds structs under the row
 * names. file_information_def picks a file system from the path prefix, turns the first listed
 * status into a file_information_type and falls back to a not-found record on any error. The other
 * methods forward to Spark functions or catalyst expressions.
 */
package org.apache.spark.sql.crosssupport

import com.typesafe.scalalogging.LazyLogging
import io.prophecy.abinitio.ScalaFunctions.getRowName
import io.prophecy.abinitio.dml.DMLSchema
import io.prophecy.libs._
import org.apache.spark.sql.Column
import org.apache.spark.sql.catalyst.expressions.{GetStructField, Slice}
import org.apache.spark.sql.functions._

//This object lives under package "org.apache.spark.sql" so that it can access
//members that are private to that package

object SparkFunctionsCrossSupport extends LazyLogging {

  /**
   * Forwards to array_join without a null replacement, so null elements are dropped from the
   * joined string.
   */
  def string_join(column: Column, delimiter: String): Column = {
    array_join(column, delimiter)
  }

  /**
   * Returns the rewritten column with the name the caller should alias it to; an empty name tells
   * callers to leave the column unaliased.
   */
  private def replaceNullWithDefaultValue(input: Column, row: FFSchemaRow): (Column, String) =
    row match {
      // coalesce keeps a non-null input and only uses the literal when the input is null; for an
      // int default of 0, a null value becomes 0.
      case simpleSchemaRow: FFSimpleSchemaRow if simpleSchemaRow.value.isInstanceOf[FFIntDefaultVal] =>
        (coalesce(input, lit(simpleSchemaRow.value.asInstanceOf[FFIntDefaultVal].value)), simpleSchemaRow.name)

      case simpleSchemaRow: FFSimpleSchemaRow if simpleSchemaRow.value.isInstanceOf[FFStringDefaultVal] =>
        (coalesce(input, lit(simpleSchemaRow.value.asInstanceOf[FFStringDefaultVal].value)), simpleSchemaRow.name)

      case simpleSchemaRow: FFSimpleSchemaRow if simpleSchemaRow.value.isInstanceOf[FFDoubleDefaultVal] =>
        (coalesce(input, lit(simpleSchemaRow.value.asInstanceOf[FFDoubleDefaultVal].value)), simpleSchemaRow.name)

      // A simple row whose default value is none of the three handled kinds passes through
      // unchanged but still carries its name.
      case simpleSchemaRow: FFSimpleSchemaRow =>
        (input, simpleSchemaRow.name)

      case simpleSchemaList: FFSimpleSchemaList =>
        // Every row of the list is applied to the same input column, not to a field of it, and the
        // results are packed into one struct.
        val parts = simpleSchemaList.rows.map(replaceNullWithDefaultValue(input, _)) map {
          case (column, str) if str.nonEmpty =>
            column.as(str)

          case (column, _) =>
            column
        }

        // The empty name makes the caller use this struct without an alias.
        struct(parts: _*) -> ""

      case conditionRow: FFConditionalSchemaRow =>
        // A conditional row is handled exactly as the row it wraps.
        replaceNullWithDefaultValue(input, conditionRow.schemaRow)

      case _: FFIncludeFileRow =>
        input -> ""

      case schemaRow: FFCompoundSchemaRow if schemaRow.compound.isInstanceOf[FFStructArrayType] =>
        // transform applies the lambda to each array element; each element is rewritten as a
        // struct compound row with the same inner rows, and the resulting array is aliased to
        // name1.
        val column = transform(
            input
          , c =>
            replaceNullWithDefaultValue(
              c
            , FFCompoundSchemaRow(
                FFStructType(
                    name1              = schemaRow.compound.asInstanceOf[FFStructArrayType].name1
                  , typeName           = schemaRow.compound.asInstanceOf[FFStructArrayType].typeName
                )
                , schemaRow.rows
              )
            )._1
        )

        column -> schemaRow.compound.asInstanceOf[FFStructArrayType].name1

      case schemaRow: FFCompoundSchemaRow =>
        // Rows for which getRowName yields nothing are absent here, so the two lengths differ and
        // zip would pair rows with the wrong fields.
        val innerColNames = schemaRow.rows.flatMap(getRowName)
        // Example: three rows with only two names gives 2 != 3, so the struct is returned
        // untouched rather than rebuilt misaligned.
        val res = if (schemaRow.rows.length == innerColNames.length) {
          struct(
            schemaRow.rows
              .zip(innerColNames)
              .map { case (row, colName) => replaceNullWithDefaultValue(input.getField(colName), row) } map {
              case (column, str) if str.nonEmpty =>
                column.as(str)
              case (column, _) =>
                column
            }: _*
          ) -> schemaRow.compound.name.getOrElse("")
        } else {
          input -> schemaRow.compound.name.getOrElse("")
        }
        res

      case _ =>
        input -> ""
    }

  /**
   * Any failure in parsing or rewriting, and any parse result that is not an FFSchemaRecord,
   * returns the input column unchanged.
   */
  def replaceNullWithDefaultValues(input: Column, schema: String): Column =
    try {
      DMLSchema.parse(schema, true, true) match {
        case schemaRecord if schemaRecord.isInstanceOf[FFSchemaRecord] =>
          replaceNullWithDefaultValues(input, schemaRecord.asInstanceOf[FFSchemaRecord])
        case _ =>
          input
      }
    } catch {
      case _: Throwable =>
        input
    }

  private def replaceNullWithDefaultValues(input: Column, schema: FFSchemaRecord): Column = {
    val innerColNames = io.prophecy.abinitio.ScalaFunctions.getTopLevelColumns(Some(schema))
    if (schema.rows.length == innerColNames.length) {
      // With a single top-level row the input column itself is treated as that field, so getField
      // is not used.
      if (schema.rows.length == 1) {
        replaceNullWithDefaultValue(input, schema.rows.head)._1
      } else {
        // Each top-level row is matched by position with its column name and rewritten on that
        // field of the input struct.
        val columnWithName: Seq[(Column, String)] = schema.rows
          .zip(innerColNames)
          .map { case (row, colName) => replaceNullWithDefaultValue(input.getField(colName), row) }
        if (columnWithName.length == 1) {
          columnWithName.head._1
        } else {
          struct(
            columnWithName.map {
              case (column, str) if str.nonEmpty => column.as(str)
              case (column, _) => column
            }: _*
          )
        }
      }
    } else {
      // Unnamed top-level rows make the counts differ, and then no default values are applied at
      // all.
      input
    }
  }

  def array_except(column1: Column, column2: Column): Column =
    org.apache.spark.sql.functions.array_except(column1, column2)

  def array_position(column: Column, value: Any): Column =
    org.apache.spark.sql.functions.array_position(column, value)

  def element_at(input: Column, index: Column): Column =
    org.apache.spark.sql.functions.element_at(input, index)

  def removeNonFileExtension(inputPath: String): String = {
    val result = if (inputPath.startsWith("hdfs://")) {
      inputPath.substring(6)
    } else if (inputPath.startsWith("hdfs:/")) {
      inputPath.substring(5)
    } else if (inputPath.startsWith("file:///")) {
      inputPath.substring(7)
    } else if (inputPath.startsWith("file://")) {
      inputPath.substring(6)
    } else if (inputPath.startsWith("file:/")) {
      inputPath.substring(5)
    } else if (inputPath.startsWith("mfs")) {
      inputPath.substring(3)
    } else inputPath
    // Removes placeholder markers, so "${DIR}/a" becomes "DIR/a".
    result.replaceAll("\\$\\{", "").replaceAll("}", "")
  }

  def file_information_def(inputPath: String, useLocalFileSystem: Boolean = false): AbinitioDMLs.file_information_type = {
    // Flags are bytes of 0 or 1 and stay 0 unless the status is read below.
    var readable = 0.toByte
    var writable = 0.toByte
    var executable = 0.toByte
    var found = 0.toByte
    var hosts: Array[Array[String]] = Array()
    var fileType = "FILE"
    try {
      // Branch order matters: an "o3fs:" path uses Ozone even when useLocalFileSystem is true, and
      // the flag takes precedence over the "hdfs:" and "file:" prefixes.
      val statuss = if (inputPath.startsWith("o3fs:")) {
        import java.net.URI

        import org.apache.hadoop.conf.Configuration
        import org.apache.hadoop.fs.Path
        import org.apache.hadoop.fs.ozone.OzoneFileSystem
        val ozoneFS = new OzoneFileSystem()
        ozoneFS.initialize(new URI(inputPath), new Configuration())
        val path = new Path(inputPath)
        try {
          // Failures reading block locations are swallowed and leave hosts empty; the existence
          // check and listing still run.
          hosts = ozoneFS.getFileBlockLocations(path, 0, Integer.MAX_VALUE)
            .map(_.getHosts)
        } catch {
          case e: Throwable => {}
        }
        try {
          if (ozoneFS.exists(path)) {
            ozoneFS.listStatus(path)
          } else {
            Array[org.apache.hadoop.fs.FileStatus]()
          }
        } finally {
          // The Ozone file system is closed after listing, whether or not listing succeeded.
          ozoneFS.close()
        }
      } else if (useLocalFileSystem) {
        import java.net.URI

        import org.apache.hadoop.conf.Configuration
        import org.apache.hadoop.fs.{LocalFileSystem, Path}
        val localFS = new LocalFileSystem()
        val modifiedPath = removeNonFileExtension(inputPath)
        localFS.initialize(new URI("file://" + modifiedPath), new Configuration())
        val path = new Path(modifiedPath)
        try {
          hosts = localFS.getFileBlockLocations(path, 0, Integer.MAX_VALUE)
            .map(_.getHosts)
        } catch {
          case e: Throwable => {}
        }
        if (localFS.exists(path)) {
          localFS.listStatus(path)
        } else {
          Array[org.apache.hadoop.fs.FileStatus]()
        }
      } else if (inputPath.startsWith("hdfs:")) {
        // Paths starting with "hdfs:" are reported as "HDFS" whatever file system the
        // configuration resolves for them.
        fileType = "HDFS"
        import org.apache.hadoop.conf.Configuration
        import org.apache.hadoop.fs.Path
        val sourcePath = new Path(inputPath)
        val sourceFileSystem = sourcePath.getFileSystem(new Configuration())
        try {
          hosts = sourceFileSystem.getFileBlockLocations(sourcePath, 0, Integer.MAX_VALUE)
            .map(_.getHosts)
        } catch {
          case e: Throwable => {}
        }
        if (sourceFileSystem.exists(sourcePath)) {
          sourceFileSystem.listStatus(sourcePath)
        } else {
          Array[org.apache.hadoop.fs.FileStatus]()
        }
      } else if (inputPath.startsWith("file:")) {
        import java.net.URI

        import org.apache.hadoop.conf.Configuration
        import org.apache.hadoop.fs.{LocalFileSystem, Path}
        val localFS = new LocalFileSystem()
        val modifiedPath = removeNonFileExtension(inputPath)
        localFS.initialize(new URI("file://" + modifiedPath), new Configuration())
        // Existence and listing go through the local file system initialised above, not the
        // default one from the configuration.
        val curPath = new Path(modifiedPath)
        try {
          hosts = localFS.getFileBlockLocations(curPath, 0, Integer.MAX_VALUE)
            .map(_.getHosts)
        } catch {
          case e: Throwable => {
            logger.error("Error calling getFileBlockLocations", e)
          }
        }
        if (localFS.exists(curPath)) {
          localFS.listStatus(curPath)
        } else {
          Array[org.apache.hadoop.fs.FileStatus]()
        }
      } else {
        import org.apache.hadoop.conf.Configuration
        import org.apache.hadoop.fs.Path
        val sourcePath = new Path(inputPath)
        val sourceFileSystem = sourcePath.getFileSystem(new Configuration())
        try {
          // The reported type is the scheme in upper case, e.g. "s3a" gives "S3A"; if getScheme
          // throws, the type stays "FILE".
          fileType = sourceFileSystem.getScheme.toUpperCase
          hosts = sourceFileSystem.getFileBlockLocations(sourcePath, 0, Integer.MAX_VALUE)
            .map(_.getHosts)
        } catch {
          case e: Throwable => {}
        }
        if (sourceFileSystem.exists(sourcePath)) {
          sourceFileSystem.listStatus(sourcePath)
        } else {
          Array[org.apache.hadoop.fs.FileStatus]()
        }
      }

      // head throws on an empty listing, as for a missing path, and the catch below then returns a
      // record with found 0.
      val status = statuss.head
      val userPermission = status.getPermission.getUserAction.SYMBOL
      val groupPermission = status.getPermission.getGroupAction.SYMBOL
      val otherPermission = status.getPermission.getOtherAction.SYMBOL
      found = 1.toByte
      // A flag is set only when user, group and other all grant it: "rwx", "r-x", "r-x" gives
      // readable 1, writable 0, executable 1.
      if ((userPermission.charAt(0) == 'r') && (groupPermission.charAt(0) == 'r') && (otherPermission.charAt(0) == 'r'))
        readable = 1.toByte
      if ((userPermission.charAt(1) == 'w') && (groupPermission.charAt(1) == 'w') && (otherPermission.charAt(1) == 'w'))
        writable = 1.toByte
      if ((userPermission.charAt(2) == 'x') && (groupPermission.charAt(2) == 'x') && (otherPermission.charAt(2) == 'x'))
        executable = 1.toByte
      // The block count is integer division, so 300 MB with 128 MB blocks gives 2; the
      // modification time is converted from milliseconds to seconds, and directories are typed
      // "DIR " with a trailing space.
      AbinitioDMLs.file_information_type(
          found
        , readable
        , writable
        , executable
        , if (status.isDirectory) "DIR " else fileType
        , status.getLen
        , status.getLen / status.getBlockSize
        , modified = status.getModificationTime / 1000
        , username = status.getOwner
        , groupname = status.getGroup
      )
    } catch {
      // Flags already set before the failure are kept; a missing file yields all zeros and an
      // empty type.
      case e: Throwable =>
        AbinitioDMLs.file_information_type(
            found
          , readable
          , writable
          , executable
          , file_type = ""
        )
    }
  }

  def zip_eventInfo_arrays(column1: Column, column2: Column): Column = {
    // arrays_zip pairs elements by index into structs, padding the shorter array with nulls.
    arrays_zip(column1, column2)
  }

  // Note: position should start from 1
  def getFieldFromStructByPosition(column: Column, position: Int): Column = {
    // Fields are read by their zero-based ordinal, whatever their names.
    Column(GetStructField(column.expr, position - 1))
  }

  /**
   * Slice counts start from 1, and a negative start counts from the end of the array.
   */
  def slice(x: Column, start: Column, length: Column): Column = Column(Slice(x.expr, start.expr, length.expr))
}
