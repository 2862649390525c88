/*
 * Sets up sampling of rows from each Spark partition as it is processed, under a name built from
 * subgraph, component and port. getInterimRows wraps a partition's row iterator in an
 * InterimIteratorVersionWrapper and hands it the row, count, partition and statistics
 * accumulators. If building that wrapper throws a non-fatal error, the original iterator is
 * returned so the job keeps running. The companion apply overloads fill in workflow fields.
 */
package org.apache.spark.sql

import org.apache.hadoop.fs.{FileAlreadyExistsException, PathNotFoundException}
import org.apache.spark.TaskContext
import org.apache.spark.annotation.Py4JWhitelist
import org.apache.spark.sql.InterimExecBase.Colon
import org.apache.spark.sql.InterimOutputHive.InterimRow
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types.{DoubleType, FloatType, IntegerType, StringType, StructField, StructType}
import org.apache.spark.util.{CollectionAccumulator, LongAccumulator}

import scala.util.Try

object InterimOutputHive {

  /**
   * Columns mirror InterimRow's three fields.
   */
  val sampleSchema = StructType(
    List(
      StructField("partition", IntegerType),
      StructField("row_index", IntegerType),
      StructField("data", StringType)
    )
  )

  /**
   * Holds only the data column, with no partition or index.
   */
  val writeSampleSchema = StructType(
    List(
      StructField("data", StringType)
    )
  )

  /**
   * One sampled row, tagged with its partition and index.
   */
  case class InterimRow(partitionId: Int, index: Int, rowCompressedJson: String)

}

object InterimOutputHive2 extends Serializable {

  @Py4JWhitelist
  def apply(session: String,
            workflowID: String,
            workflowVersion: Long,
            jobid: String): InterimOutputHive2 = {
    // The numeric version is stored as its decimal string.
    InterimOutputHive2(session, workflowID, workflowVersion.toString, jobid)
  }
  @Py4JWhitelist
  def apply(session: String): InterimOutputHive2 = {
    // With only a session, that session also serves as the job id, and the workflow fields get
    // fixed placeholder text.
    InterimOutputHive2(session, "workflow", "version", session)
  }
}
/**
  * [[InterimOutputHive2]] is a way to extract sample records from the data which is calculated as a part of normal execution.
  * This class collects sample records.
  */
case class InterimOutputHive2(session: String,
                              workflowID: String,
                              workflowVersion: String,
                              jobid: String)
    extends Serializable with InterimOutput {

  /**
   * Curried so the leading argument lists can be fixed once, leaving a function from row iterator
   * to row iterator; numRows defaults to 3.
   */
  override def getInterimRows(schema: StructType, numRows: Int = 3,
                     collectStats: Boolean,
                     statAccumulator: Array[FieldStatAccumulator],
                     rowAccumalator: CollectionAccumulator[InterimRow],
                     countAccumulator: LongAccumulator,
                     partitionCounter: LongAccumulator)(subgraph: String, component: String, port: String, runOpt: Option[String] = None)(
      rows: Iterator[InternalRow]): Iterator[InternalRow] = {
      // Read when the partition is processed, so it names the running task's partition.
      val partitionId = TaskContext.getPartitionId()
      // Subgraph "sg", component "c" and port "out" give "Interim-sg:c:out" followed by
      // Colon.convertToStr of runOpt.
      val name = "Interim-" + subgraph + ":" + component + ":" + port + Colon.convertToStr(runOpt)
      val interimWrapper = (schema: StructType, underlying: Iterator[InternalRow]) =>
          new InterimIteratorVersionWrapper[InterimRow](
              name
            , numRows
            , rowAccumalator
            , collectStats
            , statAccumulator
            , countAccumulator
            , partitionCounter
            , partitionId
            , schema
            , underlying
          )
        Try(
          interimWrapper(schema, rows)
        ).recover {
          // Hadoop file-exists and path-missing errors fall back to the unwrapped rows without
          // logging.
          case _: FileAlreadyExistsException => rows
          case _: PathNotFoundException      => rows
          // Any other caught error is logged, and the unwrapped rows are returned.
          case x if x != null =>
            logger.error("Error getting interim rows", x)
            rows
        }.get
  }

  /**
   * True for a null field, or for a NaN Float or Double; other types count as NaN never.
   */
  def isNullOrNan(row: Row, schema: StructType, index: Int): Boolean =
    if (row.isNullAt(index)) true
    else {
      val dataType = schema.fields(index).dataType
      if (FloatType == dataType) row.getFloat(index).isNaN
      else if (DoubleType == dataType) row.getDouble(index).isNaN
      else false
    }
}
