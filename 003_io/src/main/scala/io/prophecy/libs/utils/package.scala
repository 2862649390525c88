/*
 * Helpers for splitting and merging Either values, reading and writing classpath resource files,
 * and resolving array lengths. The Either helpers either pool every error or stop at the first
 * one, depending on the helper. The resource readers open a jar file system only while a jar
 * directory is being listed. The file writer targets the module's test resources folder.
 */
package io.prophecy.libs

import org.apache.commons.io.{FileUtils, IOUtils}

import java.io.File
import java.net.URI
import java.nio.charset.StandardCharsets
import java.nio.file.{FileSystem, FileSystems, Files, Path, Paths}
import java.util.Collections
import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

package object utils {
  implicit class EitherSeq[+A, +B](elements: Seq[Either[A, B]]) {
    def toEither: Either[Seq[A], Seq[B]] = {
      // Any single Left wins: [Right(1), Left("a"), Right(2)] gives Left(Seq("a")) and the rights
      // are dropped. The results are lazy views over the partitioned sequences.
      elements.partition(_.isLeft) match {
        case (Nil, rights) =>
          Right(for (Right(r) <- rights.view) yield r)
        case (lefts, _) =>
          Left(for (Left(l) <- lefts.view) yield l)
      }
    }
    /**
     * Unlike toEither, this never fails. Both sides are kept in their original order.
     */
    def toResults: (Seq[A], Seq[B]) = (
      elements.collect { case Left(l) => l },
      elements.collect { case Right(r) => r }
    )

    def eitherUnzip: (Seq[A], Seq[B]) = (elements.flatMap(_.left.toOption), elements.flatMap(_.right.toOption))
  }

  implicit class EitherSeqWithFlattenedLeft[+A, +B](elements: Seq[Either[List[A], B]]) {
    /**
     * Every error list is concatenated in order, so [Left(List(e1)), Left(List(e2, e3))] gives
     * Left(List(e1, e2, e3)).
     */
    def toEitherWithFlattenedLeft: Either[List[A], Seq[B]] = {
      elements.partition(_.isLeft) match {
        case (Nil, rights) =>
          Right(for (Right(r) <- rights) yield r)
        case (lefts, _) =>
          Left(lefts.flatMap(_.left.get).toList)
      }
    }
  }

  implicit class EitherMap[MapKeyType, +LeftType, +RightType](
    elements:  Map[MapKeyType, Either[LeftType, RightType]]
  ) {
    def toEither: Either[LeftType, Map[MapKeyType, RightType]] = {
      // Only the first Left in the map's iteration order is reported. Any other errors are lost,
      // unlike the sequence helpers.
      val firstError: Option[(MapKeyType, Either[LeftType, RightType])] =
        elements.find(_._2.isLeft)
      firstError match {
        case Some((_, error)) => Left(error.left.get)
        case None =>
          val allValues: Map[MapKeyType, RightType] = elements.map { result =>
            result._1 -> result._2.right.get
          }
          Right(allValues)
      }

    }
  }

  /**
   * Errors are pooled so a caller folding over a list reports every failure. The head's errors
   * come before the tail's.
   */
  def combineResults[Error, Result](
    head: Either[List[Error], Result],
    tail: Either[List[Error], List[Result]]
  ): Either[List[Error], List[Result]] =
    (head, tail) match {
      case (Right(result), Right(tailResults)) => Right(result :: tailResults)
      case (Left(errors), Right(_))            => Left(errors)
      case (Right(_), Left(tailErrors))        => Left(tailErrors)
      case (Left(errors), Left(tailErrors))    => Left(errors ::: tailErrors)
    }

  /**
   * This pairs two unrelated results, with the same error pooling as combineResults.
   */
  def combineDifferentResults[Error, Result1, Result2](
    result1: Either[List[Error], Result1],
    result2: Either[List[Error], Result2]
  ): Either[List[Error], (Result1, Result2)] =
    (result1, result2) match {
      case (Right(result1), Right(result2)) => Right((result1, result2))
      case (Left(errors), Right(_))         => Left(errors)
      case (Right(_), Left(errors))         => Left(errors)
      case (Left(errors1), Left(errors2))   => Left(errors1 ::: errors2)
    }

  def resourceContent(name: String): String = {
    // Any failure to open or read the resource is rethrown as an Exception naming the resource,
    // with the cause attached.
    Try {
      val stream = this.getClass.getResourceAsStream(name)
      try IOUtils.toString(stream, StandardCharsets.UTF_8)
      finally if (stream != null) stream.close()
    } match {
      case Success(content) => content
      case Failure(error) =>
        throw new Exception(s"Resource file not found, when trying to read: `$name`", error)
    }
  }

  /**
   * Lists only the direct children of a resource directory. With pathFromResource, "a.txt" under
   * "/dir" becomes "/dir/a.txt"; otherwise it is just "a.txt".
   */
  def resourceDirectoryFiles(name: String, pathFromResource: Boolean = true): List[String] = {
    val uri: URI = this.getClass.getResource(name).toURI
    var fileSystem: Option[FileSystem] = None
    // Paths inside a jar need their own zip file system, which the default Paths.get cannot
    // resolve.
    val myPath: Path = if (uri.getScheme == "jar") {
      val jarFileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap[String, AnyRef]())
      fileSystem = Some(jarFileSystem)
      jarFileSystem.getPath(name)
    } else {
      Paths.get(uri)
    }
    val walk = Files.walk(myPath, 1)
    val paths = walk.iterator().asScala.toList.flatMap { path =>
      val relativePath = myPath.relativize(path).toString
      // The walk's start directory relativizes to an empty string, so this drops the directory
      // itself.
      if (relativePath.nonEmpty) {
        if (pathFromResource)
          Some(name + "/" + relativePath)
        else
          Some(relativePath)
      } else None
    }
    walk.close()
    // the jar file system has to stay open until the walk is done
    fileSystem.foreach(_.close())
    paths
  }

  implicit class EitherThrow[Error <: Throwable, +B](value: Either[Error, B]) {
    /**
     * Turns a Left holding a Throwable into a thrown exception.
     */
    def getOrThrow: B = {
      value match {
        case Right(value) => value
        case Left(error)  => throw error
      }
    }
  }

  def writeResourceFiles(files: Map[String, String], targetPath: String): Unit = {
    // module root is taken as three levels above the class output directory
    val modulePath = Paths
      .get(getClass.getResource("/").getPath)
      .subpath(0, Paths.get(getClass.getResource("/").getPath).getNameCount - 3)
      .toString
    val resourcesPath = new File(s"/${modulePath}", "src/test/resources/")
    val completePath  = new File(resourcesPath, targetPath)

    files.foreach {
      case (filePath, content) =>
        // Each key may contain subfolders. The parents are created so that the write does not
        // fail.
        val targetFile = new File(new File("/", completePath.getAbsolutePath), filePath)
        targetFile.getParentFile.mkdirs()
        FileUtils.writeStringToFile(targetFile, content, StandardCharsets.UTF_8)
    }
  }

  def getLengthFromArraySizeInfo(
    arraySizeInfo:  String,
    columnValueMap: scala.collection.mutable.Map[String, Any]
  ): Int = {
    // An all-digit value is a literal length, so "12" gives 12. Any other value, including "-3",
    // is treated as a column name. That column's value is trimmed and parsed, so " 7" gives 7.
    if (arraySizeInfo.trim.matches("[0-9]+")) {
      arraySizeInfo.trim.toInt
    } else {
      columnValueMap
        .getOrElse(arraySizeInfo, throw new Exception(arraySizeInfo + " array size info not found"))
        .toString
        .trim
        .toInt
    }
  }

}
