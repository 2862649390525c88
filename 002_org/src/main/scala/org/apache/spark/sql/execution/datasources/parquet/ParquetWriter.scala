/*
 * Writes a sequence of Catalyst InternalRow values to a single Parquet file outside any Spark job.
 * write opens a writer through create, passes every row to it and closes it afterwards. create
 * builds a Hadoop Configuration that points Parquet at Spark's ParquetWriteSupport and carries the
 * schema as JSON, removes whatever already sits at the target path, and hands the configuration to
 * ParquetOutputWriter inside a bare task attempt context.
 */
package org.apache.spark.sql.execution.datasources.parquet

import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.io.RawComparator
import org.apache.hadoop.mapreduce.Counter
import org.apache.hadoop.mapreduce.InputFormat
import org.apache.hadoop.mapreduce.JobID
import org.apache.hadoop.mapreduce.Mapper
import org.apache.hadoop.mapreduce.OutputFormat
import org.apache.hadoop.mapreduce.Partitioner
import org.apache.hadoop.mapreduce.Reducer
import org.apache.hadoop.mapreduce.TaskAttemptContext
import org.apache.hadoop.mapreduce.TaskAttemptID
import org.apache.hadoop.security.Credentials
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructType

object ParquetWriter {

  /**
   * The rows come in a second parameter list, so path and schema can be fixed first and the rows
   * supplied later; the finally block closes the writer even when a row write throws.
   */
  def write(path: String, schema: StructType)(stream: Seq[InternalRow]): Unit = {
    val out = create(path, schema)
    try {
      stream.foreach(out.write)
    } finally {
      out.close()
    }
  }

  def create(path: String, schema: StructType): ParquetOutputWriter = {
    println(s"creating parquet file at $path")

    val c = new Configuration()

    // ParquetWriteSupport reads the schema back from the row attributes key below, so both
    // settings must be present before the writer is built.
    c.set("parquet.write.support.class",classOf[ParquetWriteSupport].getName) // WriteSupport
    c.set("org.apache.spark.sql.parquet.row.attributes", schema.json)

    // Disabling the legacy format selects the standard Parquet layout for decimals and nested
    // types, and timestamps are stored with millisecond precision.
    c.set(SQLConf.PARQUET_WRITE_LEGACY_FORMAT.key, "false")
    c.set("spark.sql.parquet.outputTimestampType", "TIMESTAMP_MILLIS")
    // Field-id writing is set explicitly to SQLConf's own default value.
    c.set(SQLConf.PARQUET_FIELD_ID_WRITE_ENABLED.key, SQLConf.PARQUET_FIELD_ID_WRITE_ENABLED.defaultValueString)

    // an existing file at the target path is replaced
    val p = new Path(path)
    // The file system is resolved from the path's URI scheme, so a path without a scheme uses the
    // configuration's default file system.
    val fs = FileSystem.get(p.toUri, c)
    if (fs.exists(p)) {
      // Recursive delete also removes a directory found at the path.
      fs.delete(p, true)
    }

    new ParquetOutputWriter(path, taskAttemptContext(c))
  }

  // minimal context: only the configuration is provided, everything else is unimplemented
  def taskAttemptContext(conf: Configuration): TaskAttemptContext = {
    new TaskAttemptContext {

      override def getTaskAttemptID: TaskAttemptID = ???

      override def setStatus(s: String): Unit = ???

      override def getStatus: String = ???

      override def getProgress: Float = ???

      override def getCounter(anEnum: Enum[_]): Counter = ???

      override def getCounter(s: String, s1: String): Counter = ???

      // Returns the same Configuration object that was passed in, so the settings made in create
      // reach the writer.
      override def getConfiguration: Configuration = conf

      override def getCredentials: Credentials = ???

      override def getJobID: JobID = ???

      override def getNumReduceTasks: Int = ???

      override def getWorkingDirectory: Path = ???

      override def getOutputKeyClass: Class[_] = ???

      override def getOutputValueClass: Class[_] = ???

      override def getMapOutputKeyClass: Class[_] = ???

      override def getMapOutputValueClass: Class[_] = ???

      override def getJobName: String = ???

      override def getInputFormatClass: Class[_ <: InputFormat[_, _]] = ???

      override def getMapperClass: Class[_ <: Mapper[_, _, _, _]] = ???

      override def getCombinerClass: Class[_ <: Reducer[_, _, _, _]] = ???

      override def getReducerClass: Class[_ <: Reducer[_, _, _, _]] = ???

      override def getOutputFormatClass: Class[_ <: OutputFormat[_, _]] = ???

      override def getPartitionerClass: Class[_ <: Partitioner[_, _]] = ???

      override def getSortComparator: RawComparator[_] = ???

      override def getJar: String = ???

      override def getCombinerKeyGroupingComparator: RawComparator[_] = ???

      override def getGroupingComparator: RawComparator[_] = ???

      override def getJobSetupCleanupNeeded: Boolean = ???

      override def getTaskCleanupNeeded: Boolean = ???

      override def getProfileEnabled: Boolean = ???

      override def getProfileParams: String = ???

      override def getProfileTaskRange(b: Boolean): Configuration.IntegerRanges = ???

      override def getUser: String = ???

      override def getSymlink: Boolean = ???

      override def getArchiveClassPaths: Array[Path] = ???

      override def getCacheArchives: Array[URI] = ???

      override def getCacheFiles: Array[URI] = ???

      override def getLocalCacheArchives: Array[Path] = ???

      override def getLocalCacheFiles: Array[Path] = ???

      override def getFileClassPaths: Array[Path] = ???

      override def getArchiveTimestamps: Array[String] = ???

      override def getFileTimestamps: Array[String] = ???

      override def getMaxMapAttempts: Int = ???

      override def getMaxReduceAttempts: Int = ???

      // Like the other stubs, this throws if the writer tries to report progress.
      override def progress(): Unit = ???
    }
  }

}
