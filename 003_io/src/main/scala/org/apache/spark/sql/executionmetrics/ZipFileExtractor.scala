/*
 * Copies a .jar or .whl package to a fixed local path and returns the entries that pass
 * FileContent.isCodeOrConfig as name and text pairs. extract first tries dbutils.fs.cp and falls
 * back to Hadoop FileSystem.copyToLocalFile only if that call throws. unzip then opens the local
 * copy through zipFile. Errors are logged and returned as Left rather than thrown.
 */
package org.apache.spark.sql.executionmetrics
import com.databricks.dbutils_v1.DBUtilsHolder.dbutils
import com.typesafe.scalalogging.LazyLogging
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileSystem

import java.io.{BufferedReader, File, InputStreamReader}
import java.net.URI
import java.util.jar.JarFile
import java.util.zip.ZipFile
import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

object ZipFileExtractor extends LazyLogging {

  private def zipFile(file: File): Either[Throwable, ZipFile] =
    Try {
      val name = file.getName
      // Only the extension picks the reader: "a.jar" opens as a JarFile, "a.whl" as a ZipFile, and
      // anything else throws and becomes a Left.
      if (name.endsWith(".jar")) { new JarFile(file) } else if (name.endsWith(".whl")) {
        new ZipFile(file)
      } else {
        throw new RuntimeException(s"Unknown Extension $name!! ")
      }
    } match {
      case Failure(exception) =>
        logger.error(s"error opening zip `$file``", exception)
        Left(exception)
      case Success(value) => Right(value)
    }

  private def unzip(zipPath: String): Either[Throwable, List[FileContent]] = {
    zipFile(new File(zipPath)) match {
      case Right(zip) =>
        try Right(
          zip
            .entries()
            .asScala
            .filter(entry => FileContent.isCodeOrConfig(entry.getName))
            .map { entry =>
              val bufferedReader = new BufferedReader(
                new InputStreamReader(zip.getInputStream(entry))
              )

              // Reads the entry to the end of its stream and rejoins the lines with "\n"; the
              // reader is closed even if reading fails.
              val content = try Stream
                .continually(bufferedReader.readLine())
                .takeWhile(_ != null)
                .mkString("\n") finally bufferedReader.close()
              FileContent(entry.getName, content)
            }
            .toList
        ) finally zip.close()
      case Left(err) => Left(err)
    }
  }

  // Copies the package to local disk (via dbutils, else via Hadoop FileSystem) and reads its entries.
  def extract(path: String): Either[Throwable, List[FileContent]] = {
    val file = new File(path)
    val toPath: String = s"/tmp/vendorapp/workspaces/package/${file.getName}"
    Try {
      val toLocalDiskPath = s"file://$toPath"
      dbutils.fs.cp(path, toLocalDiskPath)
    }.map { copied =>
        // A false return from cp becomes Success(Left), which orElse does not retry, so the Hadoop
        // fallback runs only when cp throws.
        if (copied) {
          logger.info("Successfully copied file from {} to {}", path, toPath)
          Right(())
        } else {
          Left(new RuntimeException("Couldn't copy file."))
        }
      }
      .orElse(Try {
        val fs = FileSystem.get(URI.create(path), new Configuration())
        fs.copyToLocalFile(new org.apache.hadoop.fs.Path(path), new org.apache.hadoop.fs.Path(toPath))
        Right(())
      }) match {
      case Failure(exception) =>
        logger.error(s"Failed to copy file from $path to $toPath", exception)
        Left(new RuntimeException(s"Failed to copy file from $path to $toPath", exception))
      case Success(Left(err)) =>
        logger.error(s"Failed to copy file from $path to $toPath", err)
        Left(err)
      case Success(_) =>
        unzip(toPath)
    }

  }

}
