/*
 * Reports pipeline and gem progress to Spark's listener bus and wraps SparkSession work with
 * temporary configuration, job properties and version checks. Python callers reach the companion
 * object through the Py4J-whitelisted overloads, which turn string timestamps, JSON output and
 * exception fields into typed values before funnelling into a shared internal sender. Gem events
 * first update the session's in-memory store and then post a ProphecyGemProgressEvent, while
 * pipeline events are only posted. The case class runs a gem body through instrument, which
 * captures Console output and reports LAUNCHING, RUNNING and then FINISHED or FAILED for the
 * process resolved from the calling class name.
 */
package org.apache.spark.sql

import com.typesafe.scalalogging.LazyLogging
import io.prophecy.libs.utils.ExceptionExtensions
import io.prophecy.libs.Version
import org.apache.spark.SparkContext
import org.apache.spark.annotation.Py4JWhitelist
import org.apache.spark.sql.executionmetrics.InMemoryStore
import org.apache.spark.sql.executionmetrics.InMemoryStore.TimestampedOutput
import org.apache.spark.sql.prophecy.{ProphecyGemProgressEvent, ProphecyPipelineProgressEvent, SerializableException}
import org.apache.spark.sql.prophecy.util.CommonUtils._
import org.apache.spark.{SparkException, TaskState}
import play.api.libs.json.Json

object ProphecySparkSession extends LazyLogging with ExceptionExtensions {

  /**
   * Local-property key that withProphecyJob sets for the duration of a body.
   */
  val ProphecyJobId = "prophecy.job.id"

  private val CatalystOptimizersPackage = "org.apache.spark.sql.catalyst.optimizer"
  /**
   * Short names of Catalyst optimizer rules; each is prefixed with the package and joined with ",
   * " to form part of the excludedRules value.
   */
  private val CatalystOptimizerExcludedRules = Seq(
    "ColumnPruning",
    "CollapseProject",
    "CombineFilters",
    "EliminateLimits",
    "PruneFilters",
    "RemoveDispensableExpressions",
    "PushDownPredicates"
  )
  private val CatalystExcludedRules =
    CatalystOptimizerExcludedRules.map(CatalystOptimizersPackage + "." + _).mkString(", ")

  private val DatabricksCatalystOptimizersPackage = "com.databricks.sql.optimizer"
  private val DatabricksCatalystOptimizerExcludedRules = Seq("PushProjectThroughLimit")
  private val DatabricksCatalystExcludedRules = DatabricksCatalystOptimizerExcludedRules
    .map(DatabricksCatalystOptimizersPackage + "." + _)
    .mkString(", ")

  /**
   * Full comma-separated list used as the value of spark.sql.optimizer.excludedRules by
   * withSparkOptimisationsDisabled, for example
   * "org.apache.spark.sql.catalyst.optimizer.ColumnPruning, ...,
   * com.databricks.sql.optimizer.PushProjectThroughLimit".
   */
  val AllExcludesRules: String = CatalystExcludedRules + ", " + DatabricksCatalystExcludedRules

  @Py4JWhitelist
  def getAllExcludesRules(): String = AllExcludesRules

  /**
   * Picks the session key from the registered listener's recordUID when one exists and only falls
   * back to the caller's session otherwise, then looks that key up in the shared session data
   * store.
   */
  private def getInMemoryStore(spark: SparkSession, _session: String) = {
    val sessionUUID = MetricsCollector
      .getListenerFromSparkSession(spark)
      .flatMap(_.metricsCollector.recordUID)
      .getOrElse(_session)
    MetricsCollector.sessionDataStore.get(sessionUUID)
  }

  @Py4JWhitelist
  def getProcessFromGem(spark: SparkSession, gemName: String, _session: String): String =
    // A null gem name yields null rather than an empty Option, because Py4J callers receive the
    // plain String or null.
    if (gemName != null) {
      val executionSession = MetricsCollector.getUniqueSessionId(spark).getOrElse(_session)
      val inMemoryStore = getInMemoryStore(spark, _session)
      // the in-memory store resolves hierarchical gem names; without a store fall back to the running code
      inMemoryStore
        .fold(getProcessFromCode(spark, gemName, executionSession)) { store =>
          store.getProcessIdFromHierarchicalGemName(Some(gemName))
        }
        .orNull
    } else null

  /**
   * Resolves a gem from the slug-to-process map built from the running code: an exact slug match
   * wins, otherwise the first slug, in the map's iteration order, that ends with the gem name,
   * e.g. gem "Reformat" matches slug "source_Reformat".
   */
  private def getProcessFromCode(spark: SparkSession, gemName: String, executionSession: String): Option[String] = {
    InMemoryStore
      .getSlugToProcessMap(Some(MetricsCollector.getRunningCode(spark, executionSession)))
      .flatMap(
        slugToProcess =>
          slugToProcess
            .get(gemName)
            .orElse(slugToProcess.collectFirst {
              case (slug, process) if slug.endsWith(gemName) => process
            })
      )
  }

  /**
   * Scala-side wrapper used by instrument; it passes an empty session and turns the null result of
   * the public overload back into None.
   */
  private def getProcessFromGem(spark: SparkSession, gemName: Option[String]): Option[String] =
    gemName.flatMap(gem => Option(getProcessFromGem(spark, gem, "")))

  @Py4JWhitelist
  def sendPipelineProgressEvent(spark: SparkSession,
                                session: String,
                                pipelineId: String,
                                state: String,
                                startTime: String,
                                endTime: String): Unit =
    // Sends a pipeline event with no exception attached.
    sendPipelineProgressEventInternal(spark, session, pipelineId, state, startTime, endTime, None)

  @Py4JWhitelist
  def sendPipelineProgressEvent(spark: SparkSession,
                                session: String,
                                pipelineId: String,
                                state: String,
                                startTime: String,
                                endTime: String,
                                throwable: Throwable): Unit =
    // A null throwable is mapped to no exception, so callers may pass null on success.
    sendPipelineProgressEventInternal(
      spark,
      session,
      pipelineId,
      state,
      startTime,
      endTime,
      Option(throwable).map(SerializableException.fromThrowable)
    )

  @Py4JWhitelist
  def sendPipelineProgressEvent(spark: SparkSession,
                                session: String,
                                pipelineId: String,
                                state: String,
                                startTime: String,
                                endTime: String,
                                exceptionType: String,
                                msg: String,
                                causeMsg: String,
                                stackTrace: String): Unit = {
    // Builds the exception from fields already split out by the caller, which avoids passing a JVM
    // Throwable across Py4J.
    val serializableException = SerializableException(exceptionType, msg, causeMsg, stackTrace)
    sendPipelineProgressEventInternal(spark,
                                      session,
                                      pipelineId,
                                      state,
                                      startTime,
                                      endTime,
                                      Some(serializableException))
  }

  def sendPipelineProgressEventInternal(spark: SparkSession,
                                        session: String,
                                        pipelineId: String,
                                        state: String,
                                        startTime: String,
                                        endTime: String,
                                        exception: Option[SerializableException]): Unit = {
    // The submission-time lookup uses the unique session id when the listener provides one, while
    // the event itself still carries the caller's session string.
    val executionSession = MetricsCollector.getUniqueSessionId(spark).getOrElse(session)
    val conf = MetricsCollector.getSparkPropertyWithLogging(
      MetricsCollector.getSessionAppendedKey(MetricsCollector.SparkConfPipelineSubmissionTime, executionSession),
      spark
    )
    // The submission time is optional: a missing conf entry yields None, but a present value must
    // parse as a Long or toLong throws.
    val submissionTime = conf.map(_.toLong)
    // An empty end time means the pipeline is still running, e.g. "" gives None and "1700" gives
    // Some(1700); the start time is always required and must be numeric.
    val optEndTime = if (endTime.isEmpty) None else Some(endTime).map(_.toLong)
    sendPipelineProgressEventInternal(spark,
                                      session,
                                      pipelineId,
                                      state,
                                      submissionTime,
                                      startTime.toLong,
                                      optEndTime,
                                      exception)
  }

  /**
   * Terminal sender for all pipeline overloads; it only posts the event, with no store update,
   * unlike gem progress.
   */
  def sendPipelineProgressEventInternal(spark: SparkSession,
                                        session: String,
                                        pipelineId: String,
                                        state: String,
                                        submissionTime: Option[Long],
                                        startTime: Long,
                                        endTime: Option[Long] = None,
                                        exception: Option[SerializableException] = None): Unit =
    spark.sparkContext.listenerBus.post(
      new ProphecyPipelineProgressEvent(session, pipelineId, state, submissionTime, startTime, endTime, exception)
    )

  @Py4JWhitelist
  def sendGemProgressEvent(spark: SparkSession,
                           session: String,
                           processId: String,
                           taskState: String,
                           startTime: String,
                           endTime: String,
                           stdout: String,
                           stderr: String): Unit = {
    // Same empty-string convention for the end time as the pipeline overloads.
    val optEndTime = if (endTime.isEmpty) None else Some(endTime).map(_.toLong)
    // The stdout and stderr strings must be JSON arrays that read as List[TimestampedOutput]; null
    // means no output, and malformed JSON makes the parse throw before any event is sent.
    relayGemProgressForValidProcess(
      spark,
      session,
      Option(processId),
      taskState,
      startTime.toLong,
      optEndTime,
      Option(stdout).map(Json.parse(_).as[List[TimestampedOutput]]),
      Option(stderr).map(Json.parse(_).as[List[TimestampedOutput]]),
      None
    )
  }

  @Py4JWhitelist
  def sendGemProgressEvent(spark: SparkSession,
                           session: String,
                           processId: String,
                           taskState: String,
                           startTime: String,
                           endTime: String,
                           stdout: String,
                           stderr: String,
                           exceptionType: String,
                           msg: String,
                           causeMsg: String,
                           stackTrace: String): Unit = {
    val optEndTime = if (endTime.isEmpty) None else Some(endTime).map(_.toLong)
    // Exception fields arrive pre-split from the caller and are always attached, even when they
    // are empty or null.
    val serializableException = SerializableException(exceptionType, msg, causeMsg, stackTrace)

    relayGemProgressForValidProcess(
      spark,
      session,
      Option(processId),
      taskState,
      startTime.toLong,
      optEndTime,
      Option(stdout).map(Json.parse(_).as[List[TimestampedOutput]]),
      Option(stderr).map(Json.parse(_).as[List[TimestampedOutput]]),
      Some(serializableException)
    )
  }

  @Py4JWhitelist
  def sendGemProgressEvent(spark: SparkSession,
                           session: String,
                           processId: String,
                           taskState: String,
                           startTime: String,
                           endTime: String,
                           stdout: String,
                           stderr: String,
                           throwable: Throwable): Unit = {
    val optEndTime = if (endTime.isEmpty) None else Some(endTime).map(_.toLong)
    // A null throwable is logged at info level and the event is sent without an exception instead
    // of failing.
    val exception = Option(throwable) match {
      case Some(e) =>
        Some(
          SerializableException(
            e.getClass.getSimpleName,
            e.getNonNullMessage,
            Option(e.getCause).fold("")(_.getMessage),
            e.getStackTraceLines.mkString("\n")
          )
        )
      case _ =>
        logger.info("Expected valid spark throwable, got nothing")
        None
    }
    relayGemProgressForValidProcess(
      spark,
      session,
      Option(processId),
      taskState,
      startTime.toLong,
      optEndTime,
      Option(stdout).map(Json.parse(_).as[List[TimestampedOutput]]),
      Option(stderr).map(Json.parse(_).as[List[TimestampedOutput]]),
      exception
    )
  }

  /**
   * Used by instrument; it unwraps the original exception from the ProphecySparkThrowable and
   * sends with an empty session, so the session comes from the listener or the store lookup.
   */
  private def sendGemProgressEvent(spark: SparkSession,
                                   processId: Option[String],
                                   taskState: String,
                                   startTime: Long,
                                   endTime: Option[Long] = None,
                                   stdout: Option[List[TimestampedOutput]] = None,
                                   stderr: Option[List[TimestampedOutput]] = None,
                                   prophecyThrowable: Option[ProphecySparkThrowable] = None): Unit = {
    val serializableException = prophecyThrowable
      .map(_.originalException)
      .map(SerializableException.fromThrowable)
    relayGemProgressForValidProcess(spark,
                                    "",
                                    processId,
                                    taskState,
                                    startTime,
                                    endTime,
                                    stdout,
                                    stderr,
                                    serializableException)
  }

  /**
   * Shared sink for every gem overload. Nothing happens when processId is None, so gems that
   * cannot be resolved to a process are silently not reported.
   */
  private def relayGemProgressForValidProcess(spark: SparkSession,
                                              _session: String,
                                              processId: Option[String],
                                              taskState: String,
                                              startTime: Long,
                                              endTime: Option[Long] = None,
                                              _stdout: Option[List[TimestampedOutput]] = None,
                                              _stderr: Option[List[TimestampedOutput]] = None,
                                              serializableException: Option[SerializableException] = None): Unit =
    processId.foreach(
      process => {
        val executionSession = MetricsCollector.getUniqueSessionId(spark).getOrElse(_session)
        val store = getInMemoryStore(spark, _session)
        // Empty output lists are collapsed to None so that the store and the event see "no output"
        // in one form.
        val stdout = _stdout.filter(_.nonEmpty)
        val stderr = _stderr.filter(_.nonEmpty)
        // The store is updated before the event is posted; if no store exists for the session,
        // only the event is sent.
        store.foreach(_.updateGemProgress(process, startTime, endTime, stdout, stderr, taskState, serializableException))
        // Unlike pipeline events, the gem event carries the resolved execution session rather than
        // the raw caller session.
        spark.sparkContext.listenerBus.post(
          new ProphecyGemProgressEvent(executionSession,
            processId,
            taskState,
            startTime,
            endTime,
            stdout,
            stderr,
            serializableException)
        )
      }
    )

  /**
   * Mixing this in, or importing Extension._, lets a SparkSession call the case-class helpers such
   * as withSparkConf directly through an implicit conversion.
   */
  trait Extension {

    implicit def createSparkSessionExtension(spark: SparkSession): ProphecySparkSession =
      ProphecySparkSession(spark)
  }

  object Extension extends Extension

  /**
   * Cases are tried in order, so an already-wrapped throwable passes through unchanged instead of
   * being wrapped again; non-Exception throwables are boxed in a new Exception because
   * originalException must be an Exception.
   */
  def getProphecyThrowable(gemName: Option[String], throwable: Throwable): ProphecySparkThrowable = {
    throwable match {
      case p: ProphecySparkThrowable   => p
      case a: AnalysisException        => ProphecySparkAnalysisThrowable(gemName, a)
      case c: SparkException           => ProphecySparkCoreException(gemName, c)
      case i: Exception                => ProphecySparkInternalException(gemName, i)
      case default: Throwable          => ProphecySparkInternalException(gemName, new Exception(default))
    }
  }

  /**
   * Carries the resolved gem name alongside the exception that instrument rethrows and reports.
   */
  trait ProphecySparkThrowable extends Throwable {
    val gemName: Option[String]
    val originalException: Exception
  }
  case class ProphecySparkAnalysisThrowable(gemName: Option[String],
                                            originalException: AnalysisException)
      extends ProphecySparkThrowable
  case class ProphecySparkCoreException(gemName: Option[String], originalException: SparkException)
      extends ProphecySparkThrowable
  case class ProphecySparkInternalException(gemName: Option[String], originalException: Exception)
      extends ProphecySparkThrowable

  /**
   * Turns a generated class name into a dot-separated gem path. For a job, "a.b.graph.Foo$Bar"
   * keeps the part after ".graph." and gives "Foo.Bar". For Databricks,
   * "x$iw$Interactive$cell1$Gem$Sub" starts after the keyword, splits into cell1, Gem and Sub,
   * drops the cell id and gives "Gem.Sub". For Livy, "$iw$$iw$Gem" starts after the last "$iw" and
   * gives "Gem".
   */
  def extractHierarchicalGemName(fullClassName: String): String = {
    logger.info(s"Full class name for gem name extraction $fullClassName")

    // Keywords for the different execution environments
    val databricksKeyword = "iw$Interactive"
    val livyKeyword = "$iw"
    val jobKeyword = ".graph"

    // Normalize execution environment-specific elements and find the relevant class name part
    val className = fullClassName.indexOf(jobKeyword) match {
      case -1 =>
        // If the job keyword is not found, strip everything before the last dot
        fullClassName.lastIndexOf('.') match {
          case -1 => fullClassName // No dot found, return the full class name
          case idx => fullClassName.substring(idx + 1)
        }
      // The extra character skipped past the keyword is the separator that follows ".graph", so
      // the remaining text starts with the class name itself.
      case idx =>
        // If the job keyword is found, strip everything up to and including the keyword and the following separator
        fullClassName.substring(idx + jobKeyword.length + 1)
    }

    // Adjust extraction logic based on the presence of execution environment keyword
    val (startIndex, keyword) = className.indexOf(databricksKeyword) match {
      // When "$iw" is absent, lastIndexOf returns -1 and startIndex becomes 2, which fails the
      // bounds check below and keeps the whole class name.
      case -1 => (className.lastIndexOf(livyKeyword) + livyKeyword.length, livyKeyword)
      case idx => (idx + databricksKeyword.length, databricksKeyword)
    }

    // Extract relevant part of the class name
    val relevantPart = if (startIndex > keyword.length - 1 && startIndex < className.length) {
      className.substring(startIndex)
    } else {
      className
    }

    // Split, filter, and adjust the parts to form the hierarchical gem name
    val parts = relevantPart.split("\\$").filter(_.nonEmpty)
    // The first segment after the Databricks keyword is treated as the notebook cell and dropped,
    // but only when something would remain after dropping it.
    val adjustedParts = if (keyword == databricksKeyword && parts.length > 1) {
      parts.drop(1) // Remove notebook cell identifier for Databricks
    } else {
      parts // Keep all parts for Livy
    }

    adjustedParts.mkString(".")
  }

  /**
   * Monotonic milliseconds; only differences between two readings are meaningful, which is why
   * instrument adds the elapsed time to a wall-clock start.
   */
  private def preciseTime =
    java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(System.nanoTime())
}

case class ProphecySparkSession(spark: SparkSession) {
  import spark.implicits._

  /**
   * Runs body as one gem execution. Events are sent for LAUNCHING and RUNNING, then FAILED with
   * the wrapped throwable or FINISHED, each with the Console output captured so far. The end time
   * is the wall start plus the monotonic elapsed time, e.g. start 1000 and 250 ms elapsed give
   * 1250.
   */
  def instrument[T](originClassName: Option[String], body: () => T): T = {
    val originalOut = System.out
    val originalErr = System.err
    val outCapture = new ProphecyTimestampedOutputStream()
    val errCapture = new ProphecyTimestampedOutputStream()

    // Output is written to both the original stream and the capture buffer, so the user still sees
    // it while it is being recorded.
    val outStream = new ProphecyMultiOutputStream(Seq(originalOut, outCapture): _*)
    val errStream = new ProphecyMultiOutputStream(Seq(originalErr, errCapture): _*)

    import org.apache.spark.sql.ProphecySparkSession._

    // Without an origin class there is no gem name and no process, so the events below are skipped
    // by relayGemProgressForValidProcess.
    val gemName = originClassName.map(extractHierarchicalGemName)
    val processId = getProcessFromGem(spark, gemName)
    var state = TaskState.LAUNCHING
    val wallStartTime = now
    val trackStartTime = preciseTime
    sendGemProgressEvent(spark, processId, state.toString, wallStartTime)
    try {
      state = TaskState.RUNNING

      sendGemProgressEvent(spark, processId, state.toString, wallStartTime)

      // Only output written through Scala's Console within this dynamic scope is redirected into
      // the multiplexed streams.
      Console.withOut(outStream) {
        Console.withErr(errStream) {
          body()
        }
      }
    } catch {
      case e @ (_: Exception | _: ProphecySparkThrowable) =>
        state = TaskState.FAILED
        val endTime: Long = preciseTime - trackStartTime + wallStartTime
        // Existing ProphecySparkThrowables keep their gem name; anything else is wrapped with the
        // gem name resolved here.
        val throwable = getProphecyThrowable(gemName, e)
        val stdout = outCapture.bufferedContent
        val stderr = errCapture.bufferedContent
        sendGemProgressEvent(spark, processId, state.toString, wallStartTime, Some(endTime), Option(stdout), Option(stderr), Some(throwable))
        // The original exception, not the wrapper, is rethrown, so callers see the same type the
        // body threw.
        throw throwable.originalException
    } finally {
      // Checking the state keeps a failed run from also being reported as FINISHED after the catch
      // block has already sent FAILED.
      if (state != TaskState.FAILED) {
        state = TaskState.FINISHED
        val endTime: Long = preciseTime - trackStartTime + wallStartTime
        val stdout = outCapture.bufferedContent
        val stderr = errCapture.bufferedContent
        sendGemProgressEvent(spark, processId, state.toString, wallStartTime, Some(endTime), Option(stdout), Option(stderr))
      }
    }
  }

  /**
   * Sets each key for the duration of body and then restores it: keys that had a value get it back
   * and keys that were unset are unset again. Old values are captured before any set, so a
   * duplicated key still restores its original value.
   */
  def withSparkConf[T](conf: (String, String)*)(body: => T): T = {
    val oldValues = for ((k, _) <- conf) yield (k, spark.conf.getOption(k))
    for ((k, v) <- conf)
      spark.conf.set(k, v)
    try {
      body
    } finally {
      for ((k, v) <- oldValues) {
        v match {
          case Some(v) => spark.conf.set(k, v)
          case None    => spark.conf.unset(k)
        }
      }
    }
  }

  /**
   * Works like withSparkConf but on thread-local SparkContext properties; an absent property reads
   * back as null and is written back as null on exit.
   */
  def withLocalProperties[T](props: (String, String)*)(body: => T): T = {
    val oldValues = for ((k, _) <- props) yield (k, spark.sparkContext.getLocalProperty(k))
    for ((k, v) <- props)
      spark.sparkContext.setLocalProperty(k, v)
    try {
      body
    } finally {
      for ((k, v) <- oldValues)
        spark.sparkContext.setLocalProperty(k, v)
    }
  }

  def withProphecyJob[T](id: String)(body: => T): T =
    withLocalProperties((ProphecySparkSession.ProphecyJobId, id))(body)

  /**
   * Restores the previous description, which is null when none was set, even when body throws.
   */
  def withJobDescription[T](description: String)(body: => T): T = {
    val oldJobDescription =
      spark.sparkContext.getLocalProperty(SparkContext.SPARK_JOB_DESCRIPTION)
    spark.sparkContext.setJobDescription(description)
    try {
      body
    } finally {
      spark.sparkContext.setJobDescription(oldJobDescription)
    }
  }

  /**
   * Saves the group, description and interrupt flag so that a nested group does not leave the
   * outer job group in place after body returns.
   */
  def withJobGroup[T](group: String, description: String, interruptOnCancel: Boolean = false)(
    body: => T
  ): T = {
    val oldJobGroup = spark.sparkContext.getLocalProperty(SparkContext.SPARK_JOB_GROUP_ID)
    val oldJobDescription = spark.sparkContext.getLocalProperty(SparkContext.SPARK_JOB_DESCRIPTION)
    val oldInterruptOnCancel =
      spark.sparkContext.getLocalProperty(SparkContext.SPARK_JOB_INTERRUPT_ON_CANCEL)
    spark.sparkContext.setJobGroup(group, description, interruptOnCancel)
    try {
      body
    } finally {
      // If no interrupt flag was recorded, the two-argument setJobGroup is used so that no
      // explicit flag value is written.
      if (oldInterruptOnCancel == null) {
        spark.sparkContext.setJobGroup(oldJobGroup, oldJobDescription)
      } else {
        spark.sparkContext
          .setJobGroup(oldJobGroup, oldJobDescription, oldInterruptOnCancel.toBoolean)
      }
    }
  }

  def withAQEDisabled[T](body: => T): T = withSparkConf("spark.sql.adaptive.enabled" -> "false")(body)

  def withAQEEnabled[T](body: => T): T = withSparkConf("spark.sql.adaptive.enabled" -> "true")(body)

  /**
   * Turns off adaptive execution and excludes the listed optimizer rules, so the executed plan
   * stays closer to the written one.
   */
  def withSparkOptimisationsDisabled[T](body: => T): T = withSparkConf(
    "spark.sql.adaptive.enabled" -> "false",
    "spark.sql.optimizer.excludedRules" -> ProphecySparkSession.AllExcludesRules
  )(body)

  /**
   * An empty excludedRules value re-enables every optimizer rule for the body.
   */
  def withSparkOptimisationsEnabled[T](body: => T): T = withSparkConf(
    "spark.sql.adaptive.enabled" -> "true",
    "spark.sql.optimizer.excludedRules" -> ""
  )(body)

  def databricksCloudProvider: Option[String] = spark.conf.getOption("spark.databricks.cloudProvider")

  /**
   * True whenever the Databricks cloud-provider setting is present, whatever its value.
   */
  def isDatabricks: Boolean = databricksCloudProvider match {
    case Some(_) => true
    case None    => false
  }

  def isLivy: Boolean = spark.conf.contains("spark.livy.spark_major_version")

  // On java 8, fails when user jars contain module-info.class or when two user jars share classes
  def checkProphecyLibsCompatibilityForLivy(): Unit = {
    // Collects classes whose jar directories mark Spark or Livy jars, so that jars under those
    // directories are not treated as user jars.
    val libraryClasses = scala.collection.mutable.ListBuffer.empty[Class[_]]
    libraryClasses += spark.getClass
    try {
      // add livy's RSCConf class when it is on the classpath
      libraryClasses += Class.forName("org.apache.livy.rsc.RSCConf")
    } catch {
      // Either Livy class may be absent; a failed lookup just leaves it out of the list.
      case t: Throwable =>
      // livy's RSCConf not present, do nothing
    }
    try {
      // add livy's SparkInterpreter class when it is on the classpath
      libraryClasses += Class.forName("org.apache.livy.repl.SparkInterpreter")
    } catch {
      case t: Throwable =>
      // livy's SparkInterpreter not present, do nothing
    }
    // Maps each class to the parent directory of its code-source location; a jar whose path starts
    // with one of these directories counts as a Spark jar.
    val libraryPaths =
      libraryClasses.toList
        .map(
          c => java.nio.file.Paths.get(c.getProtectionDomain.getCodeSource.getLocation.toURI).getParent.toString
        )
        .toSet
    if (System.getProperty("java.version").startsWith("1.8")) {
      // Reaches the Scala singleton through its MODULE$ field and calls its private jarPaths
      // method by reflection to get every jar path on the classpath.
      val c = Class.forName("org.apache.spark.sql.prophecy.util.CommonUtils$PipelineCodeFromClassPath$")
      val x = c.getField("MODULE$").get(c)
      val mthd = c.getDeclaredMethod("jarPaths")
      mthd.setAccessible(true)
      val allJars = mthd.invoke(x).asInstanceOf[Array[String]]
      val toIgnore = Set("pureconfig")
      val (_sparkJars, _userJars) =
        allJars.partition(jar => libraryPaths.exists(path => jar.startsWith(path)))
      val sparkJars = _sparkJars.toSet.toList
      // User jars are deduplicated, and any jar whose path contains "pureconfig" is skipped from
      // both checks.
      val userJars = _userJars.filterNot(j => toIgnore.exists(ig => j.contains(ig))).toSet.toList

      // Calls the reflected getPackageResource with a jar path and an entry lookup; the nested
      // Option result is flattened, so a jar counts only when the entry is actually found.
      def containsModuleInfo(jar: String, m: java.lang.reflect.Method, x: Any, f: java.util.zip.ZipFile => Option[java.util.zip.ZipEntry]) = {
        m.invoke(x, jar, f)
          .asInstanceOf[Option[Option[java.util.zip.ZipEntry]]]
          .flatten
          .isDefined
      }
      val f = (z: java.util.zip.ZipFile) => Option(z.getEntry("module-info.class"))
      val m = c.getDeclaredMethods().find(_.getName == "getPackageResource").get
      m.setAccessible(true)

      val java9Jars = userJars.filter(j => containsModuleInfo(j, m, x, f))

      if (java9Jars.nonEmpty) {
        throw new Exception(
          s"Spark is running on java-8. The following jars contain module-info.class, which can make it fail on java 8: ${java9Jars
            .mkString(",")}"
        )
      }

      // Lists entry names ending in "class"; if reading fails, the error is printed and the names
      // collected so far are returned instead of throwing.
      def listFilesInJar(jarFilePath: String): List[String] = {
        val jarFile = new java.util.jar.JarFile(jarFilePath)
        val fileList = scala.collection.mutable.ListBuffer.empty[String]

        try {
          val entries = jarFile.entries()
          while (entries.hasMoreElements) {
            val entry = entries.nextElement()
            if (entry.getName.endsWith("class")) {
              fileList += entry.getName
            }
          }
        } catch {
          case e: Exception =>
            println(s"An error occurred while reading the JAR file: ${e.getMessage}")
        } finally {
          jarFile.close()
        }
        fileList.toList
      }

      // Compares every ordered pair of distinct user jars and throws on the first pair that shares
      // any class entry, reopening both jars for each comparison.
      for { i <- userJars; j <- userJars } {
        if (i != j) {
          val intersection = listFilesInJar(i).toSet.intersect(listFilesInJar(j).toSet)
          if (intersection.nonEmpty) {
            throw new Exception(s"Jars $i and $j have common classes: $intersection")
          }
        }
      }
    }
  }

  def isStandalone: Boolean =
    // Matches any master containing "local", such as "local" or "local[4]".
    spark.conf.get("spark.master").contains("local")

  def isSparkSubmit: Boolean =
    spark.conf.getOption("spark.submit.deployMode").isDefined

  def checkProphecyLibsCompatibility(): Unit =
    checkProphecyLibsCompatibility(None, None)

  def checkProphecyLibsCompatibility(libsVersion: String): Unit =
    checkProphecyLibsCompatibility(Some(libsVersion), None)

  def checkProphecyLibsCompatibility(libsVersion: String, mode: String): Unit =
    checkProphecyLibsCompatibility(Some(libsVersion), Some(mode))

  /**
   * If the Spark version differs from the one the library was compiled with, only the major and
   * minor must match, e.g. 3.4.1 against 3.4.0 passes and 3.5.0 fails, and the libs version is
   * then not checked. With an exact Spark match, the libs version is checked according to the
   * mode.
   */
  def checkProphecyLibsCompatibility(libsVersion: Option[String], mode: Option[String]): Unit = {
    if (spark.version != Version.sparkVersion) {
      spark.version.split("\\.").toList match {
        case svMjr :: svMnr :: _ =>
          Version.sparkVersion.split("\\.").toList match {
            case psvMjr :: psvMnr :: _ =>
              if (!(svMjr == psvMjr && svMnr == psvMnr)) {
                throw new Exception(
                  s"Prophecy libs is not compatible with spark. You're using spark version ${spark.version}" +
                    s" whereas the prophecy-libs installed is compiled with spark version ${Version.sparkVersion}"
                )
              }
          }
      }
    } else
      libsVersion match {
        case None => return
        case Some(v) =>
          mode match {
            // With no mode, or with strict or patch, the versions must be exactly equal as
            // strings.
            case None | Some("strict") | Some("patch") =>
              if (v != Version.current) {
                throw new Exception(
                  s"Prophecy libs expected version: $v, found ${Version.current}"
                )
              }
            // In the new mode the installed version must be at least the expected one, so an
            // expected 1.2 passes with 1.3.0 and fails with 1.1.9.
            case Some("new") =>
              if (compareVersions(v, Version.current) > 0) {
                throw new Exception(
                  s"Prophecy libs expected version: >=$v, found ${Version.current}"
                )
              }
            // Any other mode requires an equal major version; "minor" additionally requires an
            // equal minor version.
            case Some(x) =>
              v.split("\\.").toList match {
                case vMjr :: vMnr :: _ =>
                  Version.current.split("\\.").toList match {
                    case cvMjr :: cvMnr :: _ =>
                      if (vMjr != cvMjr) {
                        throw new Exception(
                          s"Prophecy libs expected version: $vMjr.X.X, found $cvMjr.X.X"
                        )
                      }
                      if (x == "minor") {
                        if (vMnr != cvMnr) {
                          throw new Exception(
                            s"Prophecy libs expected version: $vMjr.$vMnr.X, found $cvMjr.$cvMnr.X"
                          )
                        }
                      }
                  }
              }
          }
      }
  }

  /**
   * Compares the leading digits of each dotted part numerically, padding the shorter version with
   * zeros, so "1.10.2" beats "1.9.5". When all parts tie, as with "1.2" and "1.2.0", the raw
   * strings decide, which makes "1.2" the smaller one.
   */
  private def compareVersions(a: String, b: String): Int = {
    val parts = (s: String) => s.split("\\.").map(p => scala.util.Try(p.takeWhile(_.isDigit).toInt).getOrElse(0))
    parts(a).zipAll(parts(b), 0, 0).map { case (x, y) => x.compare(y) }.find(_ != 0).getOrElse(a.compareTo(b))
  }

  /**
   * Uses the class of the first stack frame whose method is apply as the gem name and rewraps only
   * AnalysisException with it; other exceptions propagate unchanged.
   */
  private[sql] def instrumentGem[T](interim: Boolean = false)(body: => T): T = {
    val trace = Thread.currentThread().getStackTrace()
    val eligibleStackElement = trace.collectFirst {
      case entry if (entry.getMethodName() == "apply") => entry
    }
    val gemName: Option[String]  = eligibleStackElement.map(_.getClassName())
    try {
      body
    } catch {
      case analysisException: AnalysisException =>
        throw ProphecySparkSession.ProphecySparkAnalysisThrowable(gemName, analysisException);
    }
  }

}
