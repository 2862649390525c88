/*
 * Copies a file tree from an SFTP server into a Hadoop filesystem using Spark. copyFromSFTP lists
 * the remote tree over one connection and maps each entry to a path under tgtPath. It then empties
 * the staging directory and existing target directories and plans byte-range chunks for each file.
 * A Spark job downloads each chunk into its own uniquely named staging file, and a second job per
 * file renames the first chunk onto the target and concatenates the rest. Every task opens its own
 * SFTP connection from the same options, and the result is a DataFrame of paths and sizes.
 */
package io.prophecy.libs.utils.sftp

import com.databricks.dbutils_v1.DBUtilsHolder.dbutils
import com.typesafe.scalalogging.Logger
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.sftp.{FileAttributes, RemoteResourceInfo, SFTPClient, SFTPEngine}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{ChecksumFileSystem, Path}
import org.apache.spark.SerializableWritable
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, SparkSession}

import java.net.URI
import java.nio.file.{FileSystems, Paths}
import java.util.UUID.randomUUID
import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

object SFTPOps {

  val logger: Logger = Logger("SFTPOps")

  /**
   * One byte range of a source file, staged at chunkFilename; wholeFileChunkSize is set only for
   * unsplit files and then sets the read buffer size in createCopyJobs.
   */
  case class RFChunk(
    chunkFilename:     String,
    offset:            Long,
    size:              Long,
    wholeFileChunkSize: Option[Long] = None
  )

  trait WorkItem
  case class RFInfo(srcPath: String, tgtPath: String, size: Long, atime: Long, mtime: Long, splits: Seq[RFChunk])
      extends WorkItem
  case class RDInfo(srcPath: String, tgtPath: String, tgtRelative: String) extends WorkItem {
    /**
     * Counts path segments so parents sort before children, e.g. "in/a/b" gives 3.
     */
    def depth: Int = tgtRelative.split("/").length
  }

  def copyFromSFTP(options: FTPProperties): DataFrame = {

    // Paths are made relative to the parent of sourcePath, so the last source component is kept:
    // source /data/in with file /data/in/x.csv lands at tgtPath/in/x.csv.
    val sourceRoot = Paths.get(options.sourcePath).getParent

    val (sourceDirs, sourceFiles) = listSFTP(options)

    val workFiles = sourceFiles.map({
      case (sFile, fileStat) =>
        val relativePath = sourceRoot.relativize(Paths.get(sFile.getPath)).toString
        RFInfo(sFile.getPath, s"${options.tgtPath}/$relativePath", fileStat.getSize, fileStat.getAtime, fileStat.getMtime, Seq())
    })
    val workDirs = sourceDirs
      .map(rf => {
        val relativePath = sourceRoot.relativize(Paths.get(rf.getPath)).toString
        RDInfo(rf.getPath, s"${options.tgtPath}/$relativePath", relativePath)
      })
      .sortBy(_.depth)
      .map(rd => new org.apache.hadoop.fs.Path(rd.tgtPath))

    // Needs an active Spark session; .get throws if there is none.
    val sparkSession = SparkSession.getActiveSession.get
    val hadoopConfig = new SerializableWritable(sparkSession.sparkContext.hadoopConfiguration)

    val destFS = options.hdfsTargetPath.getFileSystem(sparkSession.sparkContext.hadoopConfiguration)
    // Chunked transfers rely on concat in createConcatJob, so checksum filesystems such as the
    // local one are treated as not allowing them.
    val splitsAllowed = !destFS.isInstanceOf[ChecksumFileSystem]

    if (options.enableSplitTransfers.getOrElse(false) && !splitsAllowed) {
      logger.warn("Split transfers are enabled, but are not allowed.")
    }

    // Should we just use FileUtil to copy with HDFSOps?
    val tempPath = new Path(options.dfsTempPath)
    // The staging directory is recreated empty, and deleteOnExit removes it even if the copy fails
    // before the final delete.
    if (destFS.exists(tempPath)) {
      destFS.delete(tempPath, true)
    }
    destFS.mkdirs(tempPath)
    destFS.deleteOnExit(tempPath)

    // Remove target directories that already exist
    workDirs.foreach({ wd =>
      if (destFS.exists(wd)) {
        destFS.delete(wd, true)
      }
    })

    val splitFiles = splitSFTPFiles(workFiles, options)
    val splitMap = createCopyJobs(splitFiles, sparkSession, hadoopConfig, options)
    // Both RDDs are lazy, so all downloads and concatenations run during this collect.
    val concatResults = createConcatJob(splitMap, hadoopConfig, options).collect()

    destFS.delete(tempPath, true)

    sparkSession
      .createDataFrame(concatResults)
      .withColumnRenamed("_1", "srcPath")
      .withColumnRenamed("_2", "tgtPath")
      .withColumnRenamed("_3", "sftpSize")
      .withColumnRenamed("_4", "cloudSize")

  }

  /**
   * Walks the remote tree breadth-first over a single connection and returns every directory plus
   * every file with its attributes.
   */
  def listSFTP(
    options: FTPProperties,
  ): (List[RemoteResourceInfo], List[(RemoteResourceInfo, FileAttributes)]) = {

    val srcURI = new URI(options.sourcePath)
    val srcPath = Paths.get(srcURI.getPath)
    val glob = if (options.sourceIsGlob) {
      // The glob is the whole source path and is matched against the full remote path of each
      // entry in the parent directory.
      Some(FileSystems.getDefault.getPathMatcher("glob:" + srcPath.toString))
    } else {
      None
    }

    val client = sftpConnect(options)
    try {

    // Roots are the entries of sourcePath's parent that match the glob,
    // or that start with sourcePath when no glob is used
    val roots = client
      .ls(s"${srcPath.getParent.toString}")
      .asScala
      .filter(f => {
        glob match {
          case Some(globber) => globber.matches(Paths.get(f.getPath))
          // Path.startsWith compares whole components, so /data/in matches itself but not
          // /data/input.
          case None          => Paths.get(f.getPath).startsWith(srcPath)
        }
      })

    val dirList = ArrayBuffer[RemoteResourceInfo]()
    val fileList = ArrayBuffer[(RemoteResourceInfo, FileAttributes)]()
    // Directories are expanded into the queue and recorded; files are stat'ed for size and times.
    val lsQ = mutable.Queue(roots.toSeq:_*)
    while (lsQ.nonEmpty) {
      val lsPath = lsQ.dequeue()
      if (lsPath.isDirectory) {
        client
          .ls(lsPath.getPath)
          .asScala
          .foreach(lsQ.enqueue(_))
        dirList.append(lsPath)
      } else {
        fileList.append((lsPath, client.stat(lsPath.getPath)))
      }
    }

    (dirList.toList, fileList.toList)
    } finally {
      // Runs on success and on failure, so the connection is never left open by a listing error.
      disconnect(client)
    }
  }

  def splitSFTPFiles(files: Seq[RFInfo], options: FTPProperties): Seq[RFInfo] = {
    // Decide how each file is split into chunks
    val sparkSession = SparkSession.getActiveSession.get
    val tgtFS = options.hdfsTargetPath.getFileSystem(sparkSession.sparkContext.hadoopConfiguration)
    // When the option is unset, splitting defaults to on only for non-checksum targets.
    val splitTransfers = options.enableSplitTransfers.getOrElse(!tgtFS.isInstanceOf[ChecksumFileSystem])
    val blockSize = tgtFS.getDefaultBlockSize(options.hdfsTargetPath)
    // Chunk size defaults to the target's default block size.
    val chunkSize = options.chunkSize.getOrElse(blockSize)
    files.map({ rf =>
      if (rf.size > chunkSize && splitTransfers) {
        // Split into chunks, push into the splits field of RFInfo
        var offset = 0L
        var consumeSize = rf.size
        val chunks = ArrayBuffer[RFChunk]()
        while (consumeSize > 0L) {
          // A tail smaller than a third of chunkSize is folded into the current chunk: with
          // chunkSize 128 (third 42), 300 bytes gives 128, 128, 44, while 290 bytes gives 128,
          // 162.
          val toConsume = if (consumeSize - chunkSize < chunkSize / 3) {
            consumeSize
          } else {
            chunkSize
          }
          chunks.append(
            RFChunk(
              s"${options.dfsTempPath}${options.uploadFilePrefix}${randomUUID().toString}",
              offset,
              toConsume
            )
          )
          consumeSize -= toConsume
          offset += toConsume
        }
        rf.copy(
          splits = chunks.toList
        )
      } else {
        // An unsplit file becomes one chunk covering all of it, read in chunkSize pieces.
        rf.copy(
          splits = List(
            RFChunk(
              s"${options.dfsTempPath}${options.uploadFilePrefix}${randomUUID().toString}",
              0L,
              rf.size,
              Some(chunkSize)
            )
          )
        )
      }
    })
  }

  def createCopyJobs(
                      files:        Seq[RFInfo],
                      sparkSession: SparkSession,
                      hadoopConfig: SerializableWritable[Configuration],
                      options:      FTPProperties
                    ): RDD[RFInfo] = {
    // One element per chunk, each carrying its file info and the serializable Hadoop config.
    val fileChunks = files.flatMap(rfi => {
      rfi.splits.map(c => (rfi, c, hadoopConfig))
    })

    sparkSession.sparkContext
      .parallelize(fileChunks)
      .map({
        case (rfi, chunk, hadoopConfig) =>
          // Each task runs on an executor, so it opens its own SFTP connection and closes it in
          // finally.
          val client = sftpConnect(options)
          try {
            val srcFile = client.open(rfi.srcPath)
            try {
              val tgtPath = new Path(chunk.chunkFilename)
              val tgtFS = tgtPath.getFileSystem(hadoopConfig.value)
              val tgtFile = tgtFS.create(tgtPath)
              try {
                // Split chunks are read in one piece of their own size; unsplit files are read in
                // chunkSize pieces through a buffer sized to the smaller of the two.
                val readSize = chunk.wholeFileChunkSize.getOrElse(chunk.size).toInt
                val bArray = new Array[Byte](math.min(chunk.size, readSize.toLong).toInt)

                var toConsume = chunk.size
                var fileOffset = chunk.offset
                while (toConsume > 0) {
                  val thisReadSize = if (toConsume > readSize) { readSize } else { toConsume.toInt }
                  // A fresh remote stream is opened at fileOffset for each piece; readFully throws
                  // EOFException if the remote file is shorter than expected.
                  new java.io.DataInputStream(new srcFile.RemoteFileInputStream(fileOffset)).readFully(bArray, 0, thisReadSize)
                  tgtFile.write(bArray, 0, thisReadSize)
                  toConsume -= thisReadSize
                  fileOffset += thisReadSize
                }
              } finally {
                tgtFile.close()
              }
            } finally {
              srcFile.close()
            }
          } finally {
            disconnect(client)
          }
          // Returning the file info lets distinct collapse all chunks of a file into one element,
          // using case-class equality, so each file gets a single concat task.
          rfi
      })
      .distinct
  }

  // Stitching/Concat -- One task per file, run on Spark
  def createConcatJob(files: RDD[RFInfo], hadoopConfig: SerializableWritable[Configuration], options: FTPProperties): RDD[(String, String, Long, Long)] = {
    files.map(rfInfo => {
      // Chunks are ordered by offset so the renamed head is the start of the file and the tail is
      // appended in order.
      val splitParts = rfInfo.splits.sortBy(_.offset).map(p => new org.apache.hadoop.fs.Path(p.chunkFilename))
      val targetFile = new org.apache.hadoop.fs.Path(rfInfo.tgtPath)
      val tgtFS = targetFile.getFileSystem(hadoopConfig.value)
      val enableSplitTransfers = options.enableSplitTransfers.getOrElse(!tgtFS.isInstanceOf[ChecksumFileSystem])
      // An existing target file is replaced.
      if (tgtFS.exists(targetFile)) {
        tgtFS.delete(targetFile, true)
      }
      // It's possible that the folder does not exist, yet
      tgtFS.mkdirs(targetFile.getParent)
      if (enableSplitTransfers) {
        tgtFS.rename(splitParts.head, targetFile)
        if (splitParts.tail.nonEmpty) {
          tgtFS.concat(targetFile, splitParts.tail.toArray)
        }
      } else {
        // Without splitting each file has exactly one chunk, so renaming it is enough.
        tgtFS.rename(splitParts.head, targetFile)
      }
      // Bytes used at the target are returned next to the SFTP size so the two can be compared.
      val tgtBytes = tgtFS.getUsed(targetFile)
      (rfInfo.srcPath, rfInfo.tgtPath, rfInfo.size, tgtBytes)
    })
  }

  def sftpConnect(conOpts: FTPProperties): SFTPClient = {

    val client = new SSHClient()
    // Host keys are checked against the known_hosts file, so an unknown host fails to connect.
    client.loadKnownHosts()
    client.connect(conOpts.host, conOpts.port)

    // Only these two credential types are handled; any other value throws a MatchError.
    conOpts.credType match {
      case "databricksSecrets" =>
        // A secret scope is required; each secret name falls back to its plain-text option when
        // absent.
        val scopeName = conOpts.credentialScope.get
        val username = conOpts.usernameSecretName
          .map(usn => dbutils.secrets.get(scope = scopeName, key = usn))
          .orElse(conOpts.textUsername)
          .get
        val password = conOpts.passwordSecretName
          .map(psn => dbutils.secrets.get(scope = scopeName, key = psn))
          .orElse(conOpts.textPassword)
        val keyFilePath = conOpts.keyFilePath
        val keyFilePassphrase = conOpts.keyFilePassphraseSecretName
          .map(ksn => dbutils.secrets.get(scope = scopeName, key = ksn))
          .orElse(conOpts.keyFilePassphrase)

        (password, keyFilePath) match {
          case (Some(pwd), None) => client.authPassword(username, pwd)
          case (None, Some(kfp)) =>
            val provider = keyFilePassphrase match {
              case Some(phrase) => client.loadKeys(kfp, phrase)
              case None => client.loadKeys(kfp)
            }
            client.authPublickey(username, provider)
          case (Some(pwd), Some(kfp)) => throw new RuntimeException("Either `password` or `keyFilePath` must be specified, not both")
          case (None, None) => throw new RuntimeException("Either `password` or `keyFilePath` must be specified.")
        }
      case "userPwd" => client.authPassword(conOpts.textUsername.get, conOpts.textPassword.get)
    }

    val engine = new SFTPEngine(client).init()
    // Closing this client also disconnects the SSH session.
    new SFTPClient(engine) {
      override def close(): Unit = {
        try super.close() finally client.disconnect()
      }
    }
  }

  /**
   * Closes the SFTP client, which also disconnects SSH through the override, then closes its
   * engine.
   */
  private def disconnect(channel: SFTPClient): Unit = {
    channel.close()
    channel.getSFTPEngine.close()
  }

}
