/*
 * Utility methods for Spark jobs that read Hive tables, write DataFrames to paths or tables, and
 * load whole files as DataFrames of delimited or fixed-length rows. They also concatenate and
 * append trailer files on Hadoop file systems, run DDL/DML statements over JDBC, and upload a file
 * by FTP with optional retries. The write path runs cleanDir first, then the writer, then
 * makeReadable, and those two helpers resolve their file system through getFileSystem. The binary
 * loaders share one pattern: each partition is split fully into a List, which a hand-written
 * iterator then hands out row by row.
 */
package io.prophecy.libs

import com.typesafe.scalalogging.LazyLogging
import org.apache.commons.io.IOUtils

import java.io.OutputStream

trait DataHelpers extends LazyLogging {

  import org.apache.spark.sql._
  import org.apache.spark.sql.expressions.UserDefinedFunction
  import org.apache.spark.sql.functions._
  import org.apache.spark.sql.types._
  import scala.collection.mutable.ListBuffer

  def readHiveTable(
    spark:     SparkSession,
    database:  String,
    table:     String,
    partition: String = ""
  ): DataFrame = {
    // A null or empty partition selects the whole table; otherwise the string is appended verbatim
    // as the WHERE clause.
    if (partition != null && partition != "") spark.sql(s"""select * from $database.$table where """ + partition) else spark.sql(s"""select * from $database.$table""")
  }

  def readHiveTableInChunks(
    spark:          SparkSession,
    database:       String,
    table:          String,
    partitionKey:   String,
    partitionValue: String
  ): DataFrame = {
    // Each row of SHOW PARTITIONS is one string such as "dt=2020/region=eu", parsed below into a
    // key-to-value map.
    val dfPartitions = spark.sql(s"show partitions $database.$table").collect()
    val dfs          = dfPartitions.flatMap { partitionRow =>
      val partitions = partitionRow.getString(0).split("/").map { partition =>
        val splitPartition = partition.split("=")
        splitPartition.head -> splitPartition(1)
      }.toMap
      // A partition whose spec lacks partitionKey makes this map lookup throw
      // NoSuchElementException.
      if (partitions(partitionKey) == partitionValue) {
        // Every column of the matching partition is pinned, e.g. dt='2020' AND region='eu', so
        // each query reads exactly one partition.
        val wherePartitions = partitions.map { case (key, value) => s"""$key='$value'""" }.mkString(" AND ")
        val query           = s"""select * from $database.$table where $wherePartitions"""
        println(query)
        Some(spark.sql(query))
      } else None
    }

    // With no matching partitions the union is empty and the schema comes from the table itself,
    // giving an empty DataFrame rather than an error.
    spark.createDataFrame(
      spark.sparkContext.union(dfs.map(_.rdd)),
      dfs.headOption.map(_.schema).getOrElse(spark.table(s"$database.$table").schema)
    )
  }

  def writeDataFrame(
    df:               DataFrame,
    path:             String,
    spark:            SparkSession,
    props:            Map[String, String],
    format:           String,
    partitionColumns: List[String] = Nil,
    bucketColumns:    List[String] = Nil,
    numBuckets:       Option[Int] = None,
    sortColumns:      List[String] = Nil,
    tableName:        Option[String] = None,
    databaseName:     Option[String] = None
  ): Unit = {

    // remove the existing output folder, if any
    val newPathStr = cleanDir(spark, path)

    // write the dataframe
    val writer = df.repartition(10).write.options(props)

    // DataFrameWriter setters return the same writer, so these calls take effect without
    // reassigning the value.
    writer.partitionBy(partitionColumns: _*)

    // add bucketing and sorting columns
    numBuckets match {
      case None    =>
      // When numBuckets is set, bucketColumns must be non-empty, because head throws on an empty
      // list.
      case Some(b) => writer.bucketBy(b, bucketColumns.head, bucketColumns.tail: _*)
    }
    if (sortColumns.nonEmpty)
      writer.sortBy(sortColumns.head, sortColumns.tail: _*)

    format match {
      case "csv"     => writer.format("csv")
      case "text"    => writer.format("text")
      case "json"    => writer.format("json")
      case "parquet" => writer.format("parquet")
      case "orc"     => writer.format("orc")
      case "xls"     => writer.format("com.crealytics.spark.excel")
      // An unmatched format leaves the writer on Spark's configured default data source.
      case _         =>
    }

    // The path option also applies to saveAsTable, which places the table's files at this
    // location.
    writer.option("path", newPathStr)
    tableName match {
      case None        => writer.save()
      case Some(table) =>
        databaseName match {
          case None         => writer.saveAsTable(table)
          case Some(dbName) => writer.saveAsTable(dbName + "." + table)
        }
    }

    // Runs only after the write has finished; setPermission is not recursive, so only the top
    // output directory gets rwxr-xr-x.
    makeReadable(newPathStr, spark)
  }

  def unionAll(df: DataFrame*): DataFrame = {
    // Folds left to right, so (a, b, c) becomes (a unionWithSchema b) unionWithSchema c; reduce
    // throws on zero arguments.
    df.reduce((x, y) => x.unionWithSchema(y))
  }

  def getEmptyLogDataFrame(sparkSession: SparkSession): DataFrame = {
    // Six non-nullable string columns with no rows, giving a typed starting point for log records.
    sparkSession.createDataFrame(
      sparkSession.sparkContext.emptyRDD[Row],
      StructType(
        List(
          StructField("node", StringType, nullable = false),
          StructField("timestamp", StringType, nullable = false),
          StructField("component", StringType, nullable = false),
          StructField("subcomponent", StringType, nullable = false),
          StructField("event_type", StringType, nullable = false),
          StructField("event_text", StringType, nullable = false)
        )
      )
    )
  }

  def concatenate(sources: Seq[String], destination: String, compressToGZip: Boolean = false): Unit = {
    import org.apache.hadoop.conf.Configuration
    import org.apache.hadoop.fs.Path

    val destinationPath = new Path(destination)
    val destinationFileSystem = destinationPath.getFileSystem(new Configuration())
    // The gzip wrapper compresses the whole concatenation as one stream; FileSystem.create
    // overwrites an existing destination.
    val stream: OutputStream = {
      if (compressToGZip) {
        new java.util.zip.GZIPOutputStream(
          destinationFileSystem.create(destinationPath)
        )
      } else {
        destinationFileSystem.create(destinationPath)
      }
    }

    sources.foreach { inputPath =>
      val sourcePath = new Path(inputPath)
      val sourceFileSystem = sourcePath.getFileSystem(new Configuration())

      // Sources that are not directories are skipped without copying anything.
      if (sourceFileSystem.isDirectory(sourcePath)) {
        // Non-recursive listing returns only the files directly inside the directory, copied in
        // the order the listing gives them.
        val partitionsIterator = sourceFileSystem.listFiles(sourcePath, /*recursive*/ false)

        while (partitionsIterator.hasNext) {
          val partition = partitionsIterator.next()

          val inputPartition = sourceFileSystem.open(partition.getPath)

          IOUtils.copy(inputPartition, stream)
          inputPartition.close()
        }
      }
    }

    // Closing the outer stream also finishes the gzip trailer, so the output is complete only
    // after this call.
    stream.close()
  }

  private def cleanDir(spark: SparkSession, path: String): String = {
    val newPathStr = if (path.contains("://")) path else "file://" + path
    val fileSystem = getFileSystem(spark, newPathStr)
    val newPath    = new org.apache.hadoop.fs.Path(newPathStr)
    // The recursive delete clears any earlier output, so the writer never meets an existing path.
    if (fileSystem.exists(newPath)) fileSystem.delete(newPath, true)

    newPathStr
  }

  def executeNonSelectSQLQueries(sqlList: Seq[String], dbConnection: java.sql.Connection): Unit = {
    sqlList.foreach(sqlQuery => {
      // The statement kind is the first whitespace-separated token, lowercased, so "  INSERT into
      // t ..." maps to "insert"; an empty string yields "" and goes to the ignored branch.
      sqlQuery.trim.split("\\s+").head.toLowerCase.trim match {
        case "drop" | "create"        => {
          dbConnection.prepareStatement(sqlQuery).executeUpdate()
          println(sqlQuery + " is executed successfully")
        }
        case "update"                 => {
          val updatedRowCount = dbConnection.prepareStatement(sqlQuery).executeUpdate()
          println(updatedRowCount + " number of rows updated via query " + sqlQuery)
        }
        case "delete"                 => {
          val deletedRowCount = dbConnection.prepareStatement(sqlQuery).executeUpdate()
          println(deletedRowCount + " number of rows deleted via query " + sqlQuery)
        }
        case "insert"                 => {
          val insertCount = dbConnection.prepareStatement(sqlQuery).executeUpdate()
          println(insertCount + " number of rows inserted via query " + sqlQuery)
        }
        case "merge" | "grant"        => {
          // execute() is used for these kinds instead of executeUpdate(), and no row count is
          // reported.
          dbConnection.prepareStatement(sqlQuery).execute()
          println(sqlQuery + " is executed successfully")
        }
        case _                        => println(sqlQuery + s" is ignored as this kind of queries are not supported")
      }
    })
  }

  /**
   * Returns (success, shouldRetry, sourceFile, FTP protocol log); retries apply only when
   * retryFailures is true.
   */
  def ftpTo(
    remoteHost:     String,
    userName:       String,
    password:       String,
    sourceFile:     String,
    destFile:       String,
    retryFailures:  Boolean,
    retryCount:     Int,
    retryPauseSecs: Int,
    mode:           String,
    psCmd:          String
  ): (Boolean, Boolean, String, String) = {
    import org.apache.commons.net.ftp.{FTP, FTPClient, FTPReply}
    import org.apache.commons.net.PrintCommandListener
    import java.io.{File, FileInputStream, PrintWriter, StringWriter}
    import scala.util.{Failure, Success, Try}

    // Maps 4xx transient replies to a retryable failure and 5xx permanent replies to a
    // non-retryable one; any other code counts as success.
    def processReply(replyCode: Int): (Boolean, Boolean, String) = {
      if (FTPReply.isNegativeTransient(replyCode)) (false, true, "transient failure ")
      else if (FTPReply.isNegativePermanent(replyCode)) (false, false, "permanent failure")
      else (true, false, "")
    }

    def initConnection(ftpClient: FTPClient, printWriter: PrintWriter): Unit = {
      // The listener writes every protocol command and reply into printWriter, which becomes the
      // returned log; the true flag keeps the login password out of it.
      ftpClient.addProtocolCommandListener(new PrintCommandListener(printWriter, true))
      try {
        val port = 21
        ftpClient.connect(remoteHost, port)
        ftpClient.login(userName, password)
        "ascii".toLowerCase match {
          case "binary" => ftpClient.setFileType(1)
          case _        => ftpClient.setFileType(FTP.ASCII_FILE_TYPE)
        }
        // passive mode is always used
        if (mode == "-passive" || true) ftpClient.enterLocalPassiveMode()
      } catch {
        // The error is logged and rethrown, so retry sees the failed attempt as a Failure.
        case e: Throwable =>
          logger.error(e.getMessage, e)
          throw e
      }
    }

    def transferFile(
      executionSeqNo: Int
    ): (Boolean, Boolean, String, String) = {

      val ftpClient     = new FTPClient()
      var loggedContent = ""
      var shouldRetry   = false
      var success       = true

      val stringWriter        = new StringWriter()
      val printWriter         = new PrintWriter((stringWriter))
      initConnection(ftpClient, printWriter)

      // The local file is opened only after a connection has been set up.
      val input = new FileInputStream(new File(sourceFile))
      try {
        try {
          // storeFile returns false on a rejected upload; the last reply code then decides whether
          // a retry is worthwhile.
          if (!ftpClient.storeFile(destFile, input)) {
            success = false
            shouldRetry = processReply(ftpClient.getReplyCode)._2
          }
        } catch {
          case e: Throwable => {
            val processedConnReply = processReply(ftpClient.getReplyCode)
            success = false
            shouldRetry = processedConnReply._2
            // Exceptions that come with a negative reply are rethrown for retry to handle;
            // otherwise they are absorbed and the attempt is reported as success = false.
            if (!processedConnReply._3.isEmpty) {
              throw e
            }
          }
        }
      } finally {
        // The writer is flushed before stringWriter is read, so the log includes the final
        // replies.
        printWriter.flush()
        printWriter.close()
        loggedContent = stringWriter.toString
        if (input != null) input.close()
        if (ftpClient.isConnected) {
          // Logout and disconnect errors are only printed, so cleanup never hides the transfer's
          // result.
          try {
            ftpClient.logout()
            ftpClient.disconnect()
          } catch {
            case ioe: Exception =>
              ioe.printStackTrace()
          }
        }
      }
      (success, shouldRetry, sourceFile, loggedContent)
    }

    // retries while the transfer reports a retryable failure or throws
    @annotation.tailrec
    def retry(retryCounts: Int = 1, retryPauseSecs: Int = 1)(
      fn: Int => (Boolean, Boolean, String, String)
    ): (Boolean, Boolean, String, String) = {
      val t = Try {
        fn(retryCounts)
      }
      t match {
        // A successful result, or a failure marked not retryable, is returned as is and not
        // thrown.
        case Success(result) if result._1 || !result._2 => result
        // With retryCounts = 3, attempts run at counts 3, 2 and 1, with a pause after each of the
        // first two failures, so at most three attempts are made.
        case _ if retryCounts > 1 =>
          Thread.sleep(retryPauseSecs * 1000); // millis
          retry(retryCounts - 1, retryPauseSecs)(fn)
        // On the last attempt a thrown exception propagates, while a retryable failure result
        // becomes a RuntimeException.
        case Failure(e)           => throw e
        case _                    => throw new RuntimeException("failed to ftp")
      }
    }

    if (retryFailures) {
      retry(retryCount, retryPauseSecs)(transferFile)
    } else {
      // A count of 0 skips the retry branch, so exactly one attempt is made.
      retry(retryCounts = 0, retryPauseSecs = 0)(transferFile)
    }
  }

  private def makeReadable(path: String, spark: SparkSession): Unit = {
    import org.apache.hadoop.fs.permission.{FsAction, FsPermission}
    val fs = getFileSystem(spark, path)
    // The result is rwxr-xr-x: full access for the owner, read and list for group and others.
    fs.setPermission(new org.apache.hadoop.fs.Path(path), new FsPermission(FsAction.ALL, FsAction.READ_EXECUTE, FsAction.READ_EXECUTE))
  }

  private def getFileSystem(spark: SparkSession, path: String): org.apache.hadoop.fs.FileSystem = {
    val hadoopConf = spark.sparkContext.hadoopConfiguration
    org.apache.hadoop.fs.FileSystem.get(new java.net.URI(path), hadoopConf)
  }

  lazy val write_to_log: UserDefinedFunction = udf((name: String, line: String) => {
    1
  })

  def loadBinaryFileAsBinaryDataFrame(
    filePath:       String,
    lineDelimiter:  String = "\n",
    minPartition:   Int = 1,
    rowName:        String = "line",
    spark:          SparkSession
  ): DataFrame = {
    // The delimiter is matched as raw bytes encoded with the platform default charset.
    val lineDelimiterBytes = lineDelimiter.getBytes
    val fileContent        = spark.sparkContext.binaryFiles(filePath, minPartition)
    val formattedFileContent = fileContent.mapPartitions(partition => {
      // Each file is read whole and split into byte chunks that keep their trailing delimiter; the
      // partition's chunks are held in one List.
      var tmpList = partition
        .flatMap(entry => {
          val inputArray              = entry._2.toArray
          var curIndex                = 0
          var startIndex              = 0
          val inputParts: ListBuffer[Array[Byte]] = ListBuffer[Array[Byte]]()
          while (curIndex < inputArray.length) {
            // A match needs every delimiter byte to equal the input at the same offset; near the
            // end of the array the length check stops any read past it.
            if (
              curIndex + lineDelimiterBytes.length <= inputArray.length &&
              (0 until lineDelimiterBytes.length)
                .filterNot(ind => {
                  inputArray(ind + curIndex) == lineDelimiterBytes(ind)
                })
                .isEmpty
            ) {
              // For "ab\ncd" with "\n", this appends "ab\n" and moves both indexes past the
              // delimiter.
              inputParts.append(inputArray.slice(startIndex, curIndex + lineDelimiterBytes.length))
              startIndex = curIndex + lineDelimiterBytes.length
              curIndex += lineDelimiterBytes.length
            } else {
              curIndex += 1
            }
          }
          // Bytes after the last delimiter become a final chunk, so "ab\ncd" gives "ab\n" and
          // "cd", while "ab\n" gives only "ab\n".
          if (startIndex != curIndex) {
            inputParts.append(inputArray.slice(startIndex, inputArray.length))
          }
          inputParts.toList
        })
        .toList

      new Iterator[Row] {
        // Each next() takes the head of the List and keeps the rest, so rows come out in file
        // order.
        def hasNext: Boolean = tmpList.nonEmpty

        def next(): Row = {
          val nextVal = tmpList(0)
          tmpList = tmpList.drop(1)
          Row(nextVal)
        }
      }
    }, true)
    // One non-nullable binary column named rowName holds each chunk.
    spark.createDataFrame(formattedFileContent, StructType(Array(StructField(rowName, BinaryType, nullable = false))))
  }

  def loadBinaryFileAsStringDataFrame(
    filePath:        String,
    lineDelimiter:   String = "\n",
    charSetEncoding: String = "Cp1047",
    minPartition:    Int = 1,
    rowName:         String = "line",
    spark:           SparkSession
  ): DataFrame = {
    val fileContent = spark.sparkContext.binaryFiles(filePath, minPartition)
    val formattedFileContent = fileContent.mapPartitions(partition => {
      var hasDelimiter = false
      val tmpList = partition
        .flatMap(entry => {
          // Each file is decoded whole with the given charset, EBCDIC Cp1047 by default.
          val tmpValue = new String(entry._2.toArray(), charSetEncoding);
          if (tmpValue.contains(lineDelimiter)) {
            // The flag is shared by the whole partition, but the map below runs lazily in step
            // with flatMap, so each piece sees the flag set for its own file.
            hasDelimiter = true;
            // The quoted pattern makes the delimiter literal, and split drops trailing empty
            // strings, so both "a\nb\n" and "a\nb" give "a" and "b".
            tmpValue.split(java.util.regex.Pattern.quote(lineDelimiter))
          } else {
            hasDelimiter = false
            tmpValue :: Nil
          }
        })

      var output = tmpList
        .map(curEntry => {
          if (hasDelimiter)
            // The delimiter is put back after every piece, including the last, so both examples
            // above end as "a\n" and "b\n".
            curEntry + lineDelimiter
          else curEntry
        })
        .toList

      new Iterator[Row] {
        def hasNext: Boolean = output.nonEmpty

        def next(): Row = {
          val nextVal = output(0)
          output = output.drop(1)
          Row(nextVal)
        }
      }
    }, true)

    spark.createDataFrame(formattedFileContent, StructType(Array(StructField(rowName, StringType, nullable = false))))
  }

  def loadFixedWindowBinaryFileAsDataFrame(
    filePath:     String,
    lineLength:   Int,
    minPartition: Int = 1,
    rowName:      String = "line",
    spark:        SparkSession
  ): DataFrame = {
    val fileContent = spark.sparkContext.binaryFiles(filePath, minPartition)
    val formattedFileContent = fileContent.mapPartitions(partition => {
      var tmpList = partition
        .flatMap(entry => {
          // Non-overlapping windows of lineLength bytes; a 10-byte file with lineLength 4 gives
          // rows of 4, 4 and 2 bytes, and lineLength must be positive.
          entry._2.toArray().sliding(lineLength, lineLength).toList
        })
        .toList

      new Iterator[Row] {
        def hasNext: Boolean = tmpList.nonEmpty

        def next(): Row = {
          val nextVal = tmpList(0)
          tmpList = tmpList.drop(1)
          Row(nextVal)
        }
      }
    }, true)
    spark.createDataFrame(formattedFileContent, StructType(Array(StructField(rowName, BinaryType, nullable = false))))
  }

  def appendTrailer(
    pathInputData:          String,
    pathInputTrailer:       String,
    pathOutputConcatenated: String,
    configuration:          org.apache.hadoop.conf.Configuration
  ): Unit = {
    import org.apache.hadoop.conf.Configuration
    import org.apache.hadoop.fs.{FileSystem, Path}

    // Both trees are listed recursively on the configuration's default file system.
    val fileSystem           = FileSystem.get(configuration)
    val filesDataIterator    = fileSystem.listFiles(new Path(pathInputData), true)
    val filesTrailerIterator = fileSystem.listFiles(new Path(pathInputTrailer), true)

    var filesData = List.empty[org.apache.hadoop.fs.LocatedFileStatus]
    while (filesDataIterator.hasNext) {
      var fdata = filesDataIterator.next
      // Prepending reverses the listing order, which changes only the order in which outputs are
      // written.
      filesData = fdata :: filesData
    }

    var filesTrailer = List.empty[org.apache.hadoop.fs.LocatedFileStatus]
    while (filesTrailerIterator.hasNext) {
      var tdata = filesTrailerIterator.next
      filesTrailer = tdata :: filesTrailer
    }

    for (fileData <- filesData) {
      val fileDataUri = fileData.getPath().toUri()

      val relativePath =
        new Path(fileDataUri.getScheme(), fileDataUri.getAuthority(), new Path(pathInputData).toUri().getPath())
          .toUri()
          .relativize(fileDataUri)
          .getPath()

      // The output mirrors the input layout, e.g. pathOutputConcatenated/p1/part-0.
      val finalPath = new Path(pathOutputConcatenated, relativePath)

      // The first trailer whose full path ends with the relative path is used; this is a string
      // suffix test, not a path comparison.
      val sourcePaths = filesTrailer
        .find(x => x.getPath().toString().endsWith(relativePath))
        .map(trailerData => Seq(fileData.getPath(), trailerData.getPath()))
        .getOrElse({
          // Without a matching trailer the data file is still copied alone, so every data file
          // produces an output.
          println(s"ERRROR: Could not find trailer for ${relativePath}")
          fileData.getPath() :: Nil
        })

      val destinationFileSystem = finalPath.getFileSystem(new Configuration())
      val destinationOutputStream = destinationFileSystem.create(finalPath)

      for (path <- sourcePaths) {
        val sourceFileSystem = path.getFileSystem(new Configuration())
        val inputPartition = sourceFileSystem.open(path)

        // The data file's bytes are written first and the trailer's after, into the same output
        // file.
        org.apache.commons.io.IOUtils.copy(inputPartition, destinationOutputStream)
        inputPartition.close()
      }

      destinationOutputStream.close()
    }
  }
}
