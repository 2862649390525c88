/*
 * Tracks Spark sessions through a pipeline run and hands run metadata and results to a per-session
 * event listener. Three concurrent maps link each SparkSession to a session id and each id to its
 * listener, and a fourth holds in-memory metric stores keyed by a run uuid. instrument drives the
 * whole flow: start registers the session, configures it and, only when an execution service URL
 * is configured, registers a listener and begins job or interactive collection. The pipeline body
 * then runs and its result or failure goes to the listener, with progress events sent along the
 * way. end drains the listener bus, ends collection, offloads the store and drops the map entries,
 * so it must follow a matching start.
 */
package org.apache.spark.sql

import com.typesafe.scalalogging.LazyLogging
import io.prophecy.json.JSON
import org.apache.spark.annotation.Py4JWhitelist
import org.apache.spark.sql.event.SparkExecutionMetricsCollector.{ExecutionMetricsMetadata, JobGroupStatusTrackRequest}
import org.apache.spark.sql.event._
import org.apache.spark.sql.executionmetrics.InMemoryStore
import org.apache.spark.sql.executionmetrics.evolutions.MetricsStore
import org.apache.spark.sql.internal.StaticSQLConf
import io.prophecy.libs.jsonrpc.{MetricsTableNames, MetricsWriteDetails}
import org.apache.spark.sql.prophecy._
import io.prophecy.libs.metadata.addProjectIdToProphecyUri
import io.prophecy.libs.ConfigBase
import io.prophecy.libs.PySparkException
import io.prophecy.libs.Version
import io.prophecy.libs.core.RecursiveDirectoryContent
import org.apache.spark.sql.prophecy.util.CommonUtils
import org.apache.spark.TaskState
import org.joda.time.LocalDateTime
import play.api.libs.json.Json

import org.apache.spark.sql.prophecy.util.CommonUtils.{PipelineCodeFromClassPath, truncate}

import java.nio.file.{Files, Paths}
import java.util.UUID
import java.util.jar.JarFile
import scala.annotation.tailrec
import scala.collection.JavaConverters._
import scala.collection.concurrent.TrieMap
import scala.util.{Failure, Success, Try}
import scala.util.control.NonFatal

/**
 * All state lives in this singleton's concurrent maps, so it is shared by every SparkSession and
 * thread in the JVM. Many entry points carry Py4JWhitelist so that Python code can call them
 * directly.
 */
object MetricsCollector extends Serializable with LazyLogging {

  // Runs once, when the object is first initialised, so the log shows which library build the JVM
  // actually picked up.
  logger.info("prophecy libs version {} loaded from {}", Version.compact, Version.codeSource)

  /**
   * Config with no fields, used as the default by the instrument overloads. start passes no
   * pipeline config when its JSON form is "{}" or blank.
   */
  case class EmptyConfig() extends ConfigBase

  /**
   * Keyed by SparkSession instance. start writes the session id here, replacing any earlier id for
   * the same instance. The finally block of end(spark, ...) removes the entry.
   */
  private val sparkSessionToIdMap = new TrieMap[SparkSession, String]()
  /**
   * At most one listener per session id: addSparkListener unregisters the previous listener from
   * the SparkContext before overwriting the entry.
   */
  private val sessionIdToListener = new TrieMap[String, ProphecyEventSendingListener]()
  /**
   * Reverse of sparkSessionToIdMap. It is filled in start and cleared in both end methods.
   */
  private val sparkSessionIdToSparkSession = new TrieMap[String, SparkSession]()
  /**
   * Keyed by run uuid, not session id. Job runs use a fresh random uuid, while interactive runs
   * use the pipeline uuid read from conf. end removes the store before offloading it.
   */
  val sessionDataStore = new TrieMap[String, InMemoryStore]()

  /**
   * Spark local property for the job group. getJobGroup reads it and configureSparkSession sets it
   * when absent.
   */
  val GroupIdKey = "spark.jobGroup.id"

  /**
   * For interactive runs these keys are looked up with ".<session>" appended through
   * getSessionAppendedKey. getSparkProperty also tries each key without its leading "spark."
   * first.
   */
  val SparkConfPipelineUriKey         = "spark.prophecy.metadata.pipeline.uri"
  val SparkConfFabricIdKey            = "spark.prophecy.metadata.fabric.id"
  val SparkConfServiceUrlKey          = "spark.prophecy.execution.service.url"
  val SparkConfRunTypeKey             = "spark.prophecy.metadata.is.interactive.run"
  val SparkConfJobUriKey              = "spark.prophecy.metadata.job.uri"
  val SparkConfUserIdKey              = "spark.prophecy.metadata.user.id"
  val SparkConfPipelineProcessesKey   = "spark.prophecy.metadata.pipeline.processes"
  val SparkConfPipelineCodeKey        = "spark.prophecy.metadata.pipeline.code"
  val SparkConfPipelinePackageKey     = "spark.prophecy.pipeline.package"
  val DeltaPathPrefix                 = "spark.prophecy.delta.path.prefix"
  val SparkConfPipelineUUIDKey        = "spark.prophecy.metadata.pipeline.uuid"
  val SparkConfExpectedInterims       = "spark.prophecy.metadata.expected-interims"
  val SparkConfJobBranch              = "spark.prophecy.metadata.job.branch"
  val SparkConfURL                    = "spark.prophecy.metadata.url"
  val SparkConfOffloadForTestEnabled  = "spark.prophecy.execution.offload-for-test.enabled"
  val SparkConfTestListenerEnabled    = "spark.prophecy.execution.test.listener.enabled"
  val SparkConfUnitTestEnvironment    = "spark.prophecy.unit.test.environment"
  val SparkConfProjectID              = "spark.prophecy.project.id"
  val SparkConfPackagesPath           = "spark.prophecy.packages.path"
  val SparkConfStorageFormat          = "spark.prophecy.execution.metrics.storage.format"
  val SparkConfDisableOffload         = "spark.prophecy.execution.metrics.disabled"
  val SparkConfPipelineMetricsTable   = "spark.prophecy.execution.metrics.pipeline-metrics.table"
  val SparkConfComponentMetricsTable  = "spark.prophecy.execution.metrics.component-metrics.table"
  val SparkConfInterimsTable          = "spark.prophecy.execution.metrics.interims.table"
  val SparkConfCollectBasicStats      = "spark.prophecy.collect.basic.stats"
  val SparkConfTasks                  = "spark.prophecy.tasks"
  val SparkConfPipelineSubmissionTime = "spark.prophecy.pipeline.submission-time"
  val SparkConfTablePartitioningDisabled = "spark.prophecy.table.partitioning.disabled"
  val SparkConfHashiCorpNameSpace = "spark.prophecy.execution.hashicorp.namespace"


  val InstrumentationJobId             = "instrumentation_write"
  val InstrumentationJobDescription    = "Prophecy: Write Instrumentation"
  val InstrumentationReadJobId         = "instrumentation_read"
  val InstrumentationReadJobDescription = "Prophecy: Read Instrumentation"

  /**
   * Resource path that prophecyPipelineJars1 searches for on the context class loader.
   */
  val WorkflowJsonFileName = ".prophecy/workflow.latest.json"

  val SparkConfsToLog = List(
    "spark.jars",
    "spark.submit.pyFiles",
    "spark.yarn.dist.pyFiles"
  )
  /**
   * Placeholder for a missing job URI, fabric id or branch in the job metadata, and for a missing
   * fabric id in the interactive metadata.
   */
  val DefaultUndef = "undef"

  val emptyConfig = EmptyConfig()

  /**
   * Two lookups, SparkSession to id and id to listener. Returns None if either is missing, for
   * example after end has removed the entries or when start found no execution URL.
   */
  def getListenerFromSparkSession(sparkSession: SparkSession): Option[ProphecyEventSendingListener] = {
    sparkSessionToIdMap
      .get(sparkSession)
      .flatMap(k => sessionIdToListener.get(k))
  }

  /**
   * For example, key "spark.prophecy.tasks" and session "abc" give "spark.prophecy.tasks.abc".
   */
  def getSessionAppendedKey(key: String, session: String): String = s"$key.$session"

  def getUniqueSessionId(session: SparkSession): Option[String] = sparkSessionToIdMap.get(session)

  /**
   * Only the empty string triggers a new random UUID, so each job run gets a fresh session id. A
   * blank but non-empty value is kept as it is.
   */
  def getSession(sessionForInteractive: String): String = {
    if (sessionForInteractive.isEmpty) UUID.randomUUID().toString else sessionForInteractive
  }

  /**
   * getLocalProperty returns null when no group is set. start calls configureSparkSession first,
   * which sets a group before getTaskIdFromGroup splits it.
   */
  def getJobGroup(spark: SparkSession): String = spark.sparkContext.getLocalProperty(GroupIdKey)

  def getSparkProperty(confKey: String, spark: SparkSession): Option[String] = {
    // The unprefixed form wins when both are set. For "spark.prophecy.tasks", "prophecy.tasks" is
    // read first and "spark.prophecy.tasks" only if the first is absent.
    val confWithoutSparkPrefix = confKey.replaceFirst("^spark.", "")
    spark.conf
      .getOption(confWithoutSparkPrefix)
      .orElse(spark.conf.getOption(confKey)) // fall back to the key with the spark prefix
  }

  /**
   * Same lookup order as getSparkProperty, but it logs each attempt and any value found.
   */
  def getSparkPropertyWithLogging(confKey: String, spark: SparkSession): Option[String] = {
    logger.info("Getting spark property {}", confKey)
    val confWithoutSparkPrefix = confKey.replaceFirst("^spark.", "")
    spark.conf.getOption(confWithoutSparkPrefix) match {
      case config @ Some(v) =>
        logger.info("spark conf has value of `{}` is {}", confWithoutSparkPrefix, v)
        config
      case None =>
        logger.info("Spark conf doesn't have `{}`", confWithoutSparkPrefix)
        spark.conf.getOption(confKey) match {
          case config @ Some(v) =>
            logger.info("spark conf has value of `{}` is {}", confKey, v)
            config
          case None =>
            logger.info("Spark conf doesn't have `{}`", confKey)
            None
        }
    }
  }

  /**
   * Produces 18 + 1 + 19 + 5 + 12 + 5 + 8 = 68 characters. Passed through getTaskIdFromGroup, it
   * yields the final 8 random digits as the task id.
   */
  private def generateJobGroup(): String = {
    def generateRandomDigits(n: Int): String = {
      val sb = new StringBuilder(n)
      for (_ <- 1 to n) sb.append(scala.util.Random.nextInt(10))
      sb.toString()
    }
    // Job group id in the Databricks format:
    // <18 digits>_<19 digits>_job-<12 digits>-run-<8 digits>
    generateRandomDigits(18) + "_" + generateRandomDigits(19) +
      "_job-" + generateRandomDigits(12) +
      "-run-" + generateRandomDigits(8)
  }

  /**
   * Example: "123_456_job-452949014233760-run-16669980" splits by '_' into three parts. The third
   * contains both "job" and "run", and splitting it by '-' gives
   * ["job","452949014233760","run","16669980"], whose index 3 is returned. With no such part, the
   * whole group string is returned. A matching part with fewer than four '-' pieces raises an
   * index exception.
   */
  def getTaskIdFromGroup(spark: SparkSession): String = {
    val jobGroup = getJobGroup(spark)
    logger.info("job group is {}", jobGroup)
    val split = jobGroup.split('_')                 // Split the format described above by _
    val jobAndRun = split.find(str => str.contains("job") && str.contains("run"))
    jobAndRun.fold(jobGroup) { str =>
      // Further split job-452949014233760-run-16669980 by '-' and take 4th element,
      // getting 16669980 as the final TaskId
      str.split('-')(3)
    }
  }

  /**
   * An existing job group is kept, so a group set by the platform or the caller still drives the
   * task id. Storage format is resolved from the session key, then the global key, then
   * MetricsStore(spark).
   */
  private def configureSparkSession(spark: SparkSession, session: String): Unit = {
    // Set a generated job group when none is present
    if (spark.sparkContext.getLocalProperty(GroupIdKey) == null) {
      spark.sparkContext.setJobGroup(
        generateJobGroup(),  // groupId
        "Prophecy: Job Group"     // description
      )
    }
    // MetricsStore(_) yields an Option, so a value it cannot parse falls through to the format
    // derived from the session itself.
    val isStorageFormatHive =
      getSparkProperty(getSessionAppendedKey(SparkConfStorageFormat, session), spark)
        .orElse(getSparkProperty(SparkConfStorageFormat, spark))
        .flatMap(MetricsStore(_))
        .getOrElse(MetricsStore(spark)) == MetricsStore.Hive

    logger.info("isStorageFormatHive: {}", isStorageFormatHive)

    // Hive storage needs dynamic partitioning in nonstrict mode, so both settings are forced on
    // this session's conf.
    if (isStorageFormatHive) {
      // sometimes hive dynamic partition property can have default value as strict
      spark.conf.set("hive.exec.dynamic.partition", "true")
      spark.conf.set("hive.exec.dynamic.partition.mode", "nonstrict")
    }
  }

  @Py4JWhitelist
  def initializeMetrics(spark: SparkSession): Unit = {
    // Checked by type, so repeated calls add only one InterimStrategy instead of stacking copies.
    if (!spark.experimental.extraStrategies.exists(_.isInstanceOf[InterimStrategy])) {
      spark.experimental.extraStrategies = spark.experimental.extraStrategies :+ new InterimStrategy(spark)
    }
    InterimStore.reset(spark)
  }

  /**
   * Only unregisters the old listener from the SparkContext. The map entry stays, and
   * addSparkListener overwrites it right after.
   */
  private def removeExistingListener(spark: SparkSession, session: String): Unit = {
    logger.info("checking if the session already has a listener")
    sessionIdToListener.get(session) match {
      case Some(l) =>
        logger.info("removing older spark listener for session {}", session)
        spark.sparkContext.removeSparkListener(l)
      case _ =>
        logger.info("No spark listener present for session {}", session)
    }
  }

  /**
   * Called from the Python side to add the listener with the given execution url.
   */
  @Py4JWhitelist
  def addSparkListener(spark: SparkSession, executionUrl: String, session: String, scheduled: Boolean): Unit = {
    // Python-facing variant that wraps the URL in Some and delegates.
    addSparkListener(spark, Some(executionUrl), session, scheduled)
  }

  def addSparkListener(spark: SparkSession, executionUrlOptional: Option[String], session: String, scheduled: Boolean): Unit = {
    // Locks the object so that remove, update and register for a session happen as one step.
    // Without it, two concurrent calls for one session could both stay registered on the
    // SparkContext.
    synchronized {
      removeExistingListener(spark, session)

      // Register a new listener
      val listener = new ProphecyEventSendingListener(spark, executionUrlOptional, session, scheduled)
      sessionIdToListener.update(session, listener)
      spark.sparkContext.addSparkListener(listener)
    }
  }

  @Py4JWhitelist
  def instrumentExternal[R](
                             func:              => R,
                             spark:             SparkSession,
                             pipelineId:        String,
                             sessionForInteractive: String,
                             interimDetailsTupleList: List[((String, String, String), DataFrame)] = Nil
                           ): Unit = {
    // Each tuple's three strings fill InterimKey in order, paired with its DataFrame. The call
    // then delegates with emptyConfig.
    val interimDetailsWithKey = interimDetailsTupleList.map { details =>
      InterimKey(details._1._1, details._1._2, details._1._3) -> details._2
    }

    instrument(spark, pipelineId, sessionForInteractive, interimDetailsWithKey, emptyConfig)(func)
  }

  /**
   * @param func code of the pipeline
   * @param spark SparkSession object
   * @param pipelineId id of the pipeline
   */
  def instrument[R](
    spark:             SparkSession,
    pipelineId:        String
  )(func:              => R): Unit = instrument(spark, pipelineId, "", Nil, emptyConfig)(func)

  def instrument[R](
    spark:                  SparkSession,
    pipelineId:             String,
    sessionForInteractive:  String
  )(func:                   => R): Unit = instrument(spark, pipelineId, sessionForInteractive, Nil, emptyConfig)(func)

  def instrument[R](
    spark:           SparkSession,
    pipelineId:      String,
    interimDetails:  List[(InterimKey, DataFrame)]
  )(func:            => R): Unit = instrument(spark, pipelineId, "", interimDetails, emptyConfig)(func)

  /**
   * All shorter overloads delegate here or to the full form, defaulting the session to "" (a job
   * run), interims to Nil and config to emptyConfig.
   */
  def instrument[R](
    spark:           SparkSession,
    pipelineId:      String,
    config:          Product
    )(func:          => R): Unit = instrument(spark, pipelineId, "", Nil, config)(func)

  /**
   * Runs `func` between start and end of the metrics collection,
   * reporting its progress and recording its result or failure.
   */
  def instrument[R](
    spark:                  SparkSession,
    pipelineId:             String,
    sessionForInteractive:  String,
    interimDetails:         List[(InterimKey, DataFrame)],
    config:                 Product
  )(func:                   => R): Unit = {
    // State goes LAUNCHING, then RUNNING after start, then FINISHED in finally or FAILED in catch.
    // If start itself throws, the catch still reports FAILED and end still runs.
    var state = TaskState.LAUNCHING
    val startTime = System.currentTimeMillis()

    try {

      start(spark, pipelineId, sessionForInteractive, config)

      state = TaskState.RUNNING
      // The RUNNING event is sent only for interactive sessions. Job runs report just FAILED or
      // FINISHED.
      if (!CommonUtils.isBlank(sessionForInteractive)) {
        // The value is parsed with toLong, so a non-numeric submission time throws inside the try
        // and the run is reported as FAILED.
        val submissionTime = MetricsCollector
          .getSparkPropertyWithLogging(
            MetricsCollector.getSessionAppendedKey(
              MetricsCollector.SparkConfPipelineSubmissionTime,
              sessionForInteractive
            ),
            spark
          )
          .map(_.toLong)

        submissionTime match {
          case Some(time) =>
            // For example, submission at 1000 ms and start at 1500 ms log 500 ms as compile time.
            logger.info("Pipeline compile time {} ms", startTime - time)
          case _ =>
            logger.info("Pipeline start time {}", LocalDateTime.now())
        }

        ProphecySparkSession.sendPipelineProgressEventInternal(
          spark,
          sessionForInteractive,
          pipelineId,
          state.toString,
          submissionTime,
          startTime
        )
      }

      // func is by-name and is evaluated exactly here. Its value reaches the session's listener as
      // Success. When start registered no listener, the result is dropped.
      val result = func
      if (CommonUtils.isBlank(sessionForInteractive))
        logger.info("Code executed successfully")
      else
        logger.info("Code executed successfully for session `{}`", sessionForInteractive)
      sparkSessionToIdMap
        .get(spark)
        .foreach(session =>
          sessionIdToListener
            .get(session)
            .foreach(_.setResult(Success(result)))
        )
    } catch {
      // The failure event carries the end time and the serialized exception. The listener receives
      // Failure, and the original exception is rethrown to the caller after the event is sent.
      case NonFatal(e) =>
        logger.error("-- Code execution failed --", e)
        state = TaskState.FAILED

        val endTime = System.currentTimeMillis()
        ProphecySparkSession.sendPipelineProgressEventInternal(
          spark,
          sessionForInteractive,
          pipelineId,
          state.toString,
          None,
          startTime,
          Some(endTime),
          Option(e).map(SerializableException.fromThrowable)
        )
        setFailedStatus(spark, e)
        throw e
    } finally {
      // Skipped after a failure, so a failed run does not also report FINISHED. end runs on both
      // paths, after the progress event.
      if (state != TaskState.FAILED) {
        state = TaskState.FINISHED
        val endTime = System.currentTimeMillis()
        ProphecySparkSession.sendPipelineProgressEventInternal(
          spark,
          sessionForInteractive,
          pipelineId,
          state.toString,
          None,
          startTime,
          Some(endTime)
        )
      }
      end(spark, interimDetails)
    }
  }

  /**
   * Sets the pipeline status as failed
   * @param spark SparkSession object
   */
  def setFailedStatus(spark: SparkSession, e: Throwable): Unit = {
    logger.error("Setting failed status", e)
    sparkSessionToIdMap
      .get(spark)
      .foreach(session => sessionIdToListener.get(session).foreach(l => l.setResult(Failure(e))))
  }

  @Py4JWhitelist
  def setPythonFailedStatus(spark: SparkSession, className: String, message: String, trace: String): Unit = {
    setFailedStatus(spark, new PySparkException(className, message, trace, None))
  }

  @Py4JWhitelist
  def setPythonFailedStatus(spark: SparkSession, className: String, message: String, trace: String, cause: Throwable): Unit = {
    setFailedStatus(spark, new PySparkException(className, message, trace, Some(cause)))
  }

  @Py4JWhitelist
  def start[T <: Product](
                           spark: SparkSession,
                           pipelineId: String,
                           config: T
                         ): Unit = start(spark, pipelineId, "", config)

  /**
   * @param spark SparkSession object
   * @param pipelineId id of the pipeline
   */
  @Py4JWhitelist
  def start(
           spark:     SparkSession,
           pipelineId: String,
           sessionForInteractive: String = ""
  ): Unit = start(spark, pipelineId, sessionForInteractive, None)

  @Py4JWhitelist
  def start[T <: Product](
                 spark:                  SparkSession,
                 pipelineId:             String,
                 sessionForInteractive:  String,
                 config:                 T
               ): Unit = {
    import ConfigBase._

    // constructJson comes from the ConfigBase import. A serialization error is only logged, and
    // start goes on with no config.
    val pipelineConfigOptional: Option[String] = Try(constructJson(config).toString()) match {
      case Success(value) if value == "{}" || CommonUtils.isBlank(value) =>
        None
      case Success(value) => Some(value)
      case Failure(exception) =>
        logger.warn("Configs could not be serialized to Json", exception)
        None
    }

    start(spark, pipelineId, sessionForInteractive, pipelineConfigOptional)
  }

  /**
   * Walks the parent chain from the context loader, child first, appending each URLClassLoader's
   * URLs. Other loaders add nothing, but the walk continues until a null parent ends it.
   */
  @tailrec
  def classLoaderURLs(classLoader: ClassLoader = Thread.currentThread().getContextClassLoader, soFar: List[java.net.URL] = Nil): List[java.net.URL] = {
    import java.net.URLClassLoader
    if (classLoader == null) {
      soFar
    } else {
      classLoader match {
        case urlCL: URLClassLoader =>
          classLoaderURLs(classLoader.getParent, soFar ++ urlCL.getURLs)
        case _ =>
          classLoaderURLs(classLoader.getParent, soFar)
      }
    }
  }

  /**
   * Every resource URL for WorkflowJsonFileName that matches JarRegex is reduced to its jar path.
   * For example, "jar:file:/tmp/a.jar!/.prophecy/workflow.latest.json" gives "/tmp/a.jar".
   * Directory entries do not match and are dropped.
   */
  def prophecyPipelineJars1: List[String] = {
    // found a discrepancy between java classLoaderURLs and getResources
    // if needed use this version. It is not sufficient
    Thread
      .currentThread()
      .getContextClassLoader
      .getResources(WorkflowJsonFileName)
      .asScala
      .map(_.toString)
      .collect { case JarRegex(j) => j }
      .toList
  }

  def prophecyPipelineJars2: List[String] = {
    // Use this one, looking through all classloaders
    // dependent jars should not contain workflow.latest.json
    // so for the prophecyLibsDependency we ignore this value

    for {
      u <- classLoaderURLs()
      // Directories and non-.jar URLs are skipped. A jar that cannot be opened is logged and
      // skipped instead of aborting the scan.
      if !Files.isDirectory(Paths.get(u.toURI))
      if u.getFile.endsWith(".jar")
      f <- Try(new JarFile(u.getFile)) match {
        case Failure(e) =>
          logger.error(s"Error opening zip file $u", e)
          None
        case Success(f) =>
          Some(f)
      }
      // The finally closes each opened jar whether or not a matching entry is found.
      if (try f.entries().asScala.exists(_.getName.contains("workflow.latest.json")) finally f.close())
    } yield u.getFile
  }

  /**
   * Takes the pipeline config as a string, for calls via pyspark.
   * @param spark SparkSession object
   */
  @Py4JWhitelist
  def start(
             spark: SparkSession,
             pipelineId: String,
             sessionForInteractive: String,
             pipelineConfig: String
           ): Unit = start(spark, pipelineId, sessionForInteractive, Option(pipelineConfig))


  /**
   * Main start. The other overloads end here, where Option(pipelineConfig) turns a null string
   * from Python into None.
   */
  def start(
             spark: SparkSession,
             pipelineId: String,
             sessionForInteractive: String,
             pipelineConfigOptional: Option[String]
           ): Unit = {
    logger.info("Starting Metrics collector")
    logger.info("-----<spark-configs>------")

    spark.conf.getAll.foreach{
      case (k, value) =>
        // Keys containing "secret", "password", "passwd", "token", "credential" or "key" in any
        // case are masked; every other value is logged verbatim.
        val lk = k.toLowerCase
        // For example, a key ending in "access.key" is logged as "<redacted>", while
        // "spark.app.name" is logged with its value.
        val v = if (Seq("secret", "password", "passwd", "token", "credential", "key").exists(lk.contains)) "<redacted>" else value
        logger.info("{}: {}", k, v)
    }
    logger.info("-----</spark-configs>------")

    // The jar scans open every jar on the class path, so they run only for job runs.
    if(sessionForInteractive.isEmpty) {
      logger.info("-----<jvm-class-loader>------")
      logger.info("prophecy jars with algo1: {}", prophecyPipelineJars1)
      logger.info("prophecy jars with algo2: {}", prophecyPipelineJars2)
      logger.info("-----</jvm-class-loader>------")
    }

    InterimStore.reset(spark) // This needs to happen before the actual execution

    // Either the interactive id as given or a new UUID for a job run.
    val session = getSession(sessionForInteractive)

    // A blank pipelineId falls back to the pipeline URI from conf, or to the blank id itself.
    // Otherwise the project id from conf is passed to addProjectIdToProphecyUri with it.
    val pipelineUri = if (CommonUtils.isBlank(pipelineId)) {
      getSparkProperty(SparkConfPipelineUriKey, spark).getOrElse(pipelineId)
    } else {
      addProjectIdToProphecyUri(pipelineId, getSparkProperty(SparkConfProjectID, spark))
    }

    logger.info(s"""
                   |MetricsCollector.start method with spark ${session} pipelineId ${pipelineUri} and sessionForInteractive $sessionForInteractive
                   |""".stripMargin)
    sparkSessionIdToSparkSession.put(session, spark)
    logger.info("spark hashcode before putting in map: {}", spark.hashCode())
    // put returns the previous id when the same SparkSession starts again, and the log reports the
    // replacement.
    sparkSessionToIdMap.put(spark, session) match {
      case Some(value) =>
        logger.info("Replaced uuid for spark session. old value: {}, new value: {}", value, session)
      case None =>
        logger.info("Added uuid for spark session value: {}", session)
    }
    val executionUrlOption = getSparkExecutionUrl(spark)

    // Runs whether or not an execution URL exists, so the job group is always present before
    // getTaskIdFromGroup reads it below.
    configureSparkSession(spark, session)

    // Proceed only if execution url is set
    executionUrlOption.foreach { _ =>
      logger.info(s"Execution ServiceURL: ${executionUrlOption}")

      // Passed as the listener's scheduled flag: true for job runs, false for interactive ones.
      val isJob = sessionForInteractive.isEmpty

      // Create a spark listener, and register it
      addSparkListener(spark, executionUrlOption, session, isJob)

      val timeStarted = System.currentTimeMillis()
      if(isJob) {
        // In batch runs, the job metadata is read from the spark conf
        val jobURI:Option[String]      = getSparkProperty(SparkConfJobUriKey, spark)
        val fabricId:Option[String]    = getSparkProperty(SparkConfFabricIdKey, spark)
        val userID: Option[String]     = getSparkProperty(SparkConfUserIdKey, spark)
        val branch:Option[String]      = getSparkProperty(SparkConfJobBranch, spark)
        val prophecyUrl:Option[String] = getSparkProperty(SparkConfURL, spark)
        // The value must be a JSON list of InterimKey. Invalid JSON or a wrong shape throws out of
        // start.
        val expectedInterims: List[InterimKey] = getSparkProperty(SparkConfExpectedInterims, spark)
          .fold(List.empty[InterimKey])(Json.parse(_).as[List[InterimKey]])

        val taskRunId                       = getTaskIdFromGroup(spark)
        // Fresh per job run. It names both the metadata record and the InMemoryStore in
        // sessionDataStore.
        val uuid                            = UUID.randomUUID().toString
        val jobMetricsMetadata              = JobMetricsMetadata(
          Some(uuid),
          jobURI.orElse(Some(DefaultUndef)),
          fabricId.orElse(Some(DefaultUndef)),
          timeStarted = timeStarted,
          isScheduledRun = getSparkProperty(SparkConfRunTypeKey, spark).map(_.toBoolean),
          taskRunId = taskRunId,
          pipelineUri = pipelineUri,
          userId = userID,
          branch = branch.orElse(Some(DefaultUndef)),
          prophecyUrl = prophecyUrl,
          expectedInterims = expectedInterims,
          pipelineConfig = pipelineConfigOptional
        )

        logger.info(
          "JobsMetricsEvent {} spark {} with pipelineUri {}",
          jobMetricsMetadata.truncatedString(),
          session,
          pipelineUri
        )

        // When no package path is configured, the pipeline jar is located on the class path and
        // written back to conf for later readers.
        spark.conf.getOption(SparkConfPipelinePackageKey) match {
          case Some(value) =>
            logger.info("Wheel path found in conf: {}", value)
          case None =>
            PipelineCodeFromClassPath.pipelineJarPath(pipelineId) match {
              case Some(value) =>
                spark.conf.set(SparkConfPipelinePackageKey, value)
              case None        =>
                logger.info("Jar not found in classpath")
            }
        }

        // None means nothing is offloaded. That happens when the disable flag is exactly "true"
        // (case-sensitive) or the catalog is in-memory. Otherwise each table name may still be
        // None.
        val metricsWriteDetails: Option[MetricsWriteDetails] =
          getSparkPropertyWithLogging(SparkConfDisableOffload, spark) match {
            case Some(prop) if prop.equals("true") =>
              logger.info("Execution metrics are disabled. So not offloading to Metric-Sink")
              None // this will be used as flag to offload
            case _ =>
              spark.conf.get(StaticSQLConf.CATALOG_IMPLEMENTATION.key) match {
                case "in-memory" =>
                  logger.error(
                    "Execution metrics will not be stored because catalog implementation is in-memory"
                  )
                  None
                case catalogImpl =>
                  val providedPipelineMetricsTable =
                    getSparkPropertyWithLogging(SparkConfPipelineMetricsTable, spark)
                  val providedComponentMetricsTable =
                    getSparkPropertyWithLogging(SparkConfComponentMetricsTable, spark)
                  val providedInterimsTable = getSparkPropertyWithLogging(SparkConfInterimsTable, spark)
                  val names = MetricsTableNames(
                    providedPipelineMetricsTable,
                    providedComponentMetricsTable,
                    providedInterimsTable
                  )

                  val storageFormat = getSparkPropertyWithLogging(SparkConfStorageFormat, spark)
                    .flatMap(MetricsStore(_)).getOrElse(MetricsStore(spark))
                  // Defaults to "false" when unset. Values other than "true"/"false" throw.
                  val isPartitioningDisabled = getSparkPropertyWithLogging(SparkConfTablePartitioningDisabled, spark).getOrElse("false").toBoolean

                  Some(MetricsWriteDetails(names, storageFormat, isPartitioningDisabled))
              }
          }

        val store = new InMemoryStore(spark, uuid)

        // putIfAbsent keeps any store already under this uuid. A fresh UUID is normally absent, so
        // the new store is inserted.
        sessionDataStore.putIfAbsent(uuid, store)

        // The listener was just registered by addSparkListener under this session, so it normally
        // exists here.
        sessionIdToListener
          .get(session)
          .foreach(_.beginJobMetricsCollection(jobMetricsMetadata, metricsWriteDetails))

      } else {
        // Same metadata as the job branch, but every key carries the ".<session>" suffix.
        val fabricId                     = getSparkProperty(getSessionAppendedKey(SparkConfFabricIdKey, session), spark)
        val userID                       = getSparkProperty(getSessionAppendedKey(SparkConfUserIdKey, session), spark)
        val branch                       = getSparkProperty(getSessionAppendedKey(SparkConfJobBranch, session), spark)
        val prophecyURL                  = getSparkProperty(getSessionAppendedKey(SparkConfURL, session), spark)
        val pipelineProcesses            = getSparkProperty(getSessionAppendedKey(SparkConfPipelineProcessesKey, session), spark).map { processes =>
          // Decompression is tried first. If it fails, the raw string is parsed as JSON, so both
          // compressed and plain values are accepted.
          val p = Try(org.apache.spark.sql.prophecy.decompress(processes)).getOrElse(processes)
          Json.parse(p).as[Map[String, WorkflowProcessNodeInfo]]
        }.getOrElse(Map.empty)

        val code                         = getRunningCode(spark, session)
        logger.info("Code received contained following files -> {}", code.keySet)
        val jobGroupMatcher              = DatabricksJobGroupMatcher("")

        // Interactive runs require the pipeline uuid. Without it, start throws naming the missing
        // session-suffixed key.
        val uuid                         = getSparkProperty(getSessionAppendedKey(SparkConfPipelineUUIDKey, session), spark) getOrElse (throw new RuntimeException("session key not found " + getSessionAppendedKey(SparkConfPipelineUUIDKey, session)))
        val expectedInterims = getSparkProperty(getSessionAppendedKey(SparkConfExpectedInterims, session), spark)
          .fold(List.empty[InterimKey]) { expectedInterims =>
            val exp = Try(org.apache.spark.sql.prophecy.decompress(expectedInterims)).getOrElse(expectedInterims)
            Json.parse(exp).as[List[InterimKey]]
          }

        val taskRunId                    = getTaskIdFromGroup(spark)
        // The single task run id fills both sparkSessionTaskRunId and taskRunId. A missing user id
        // becomes "".
        val executionMetricsMetadata     = ExecutionMetricsMetadata(
          Some(uuid),
          "",
          pipelineId,
          fabricId.orElse(Some(DefaultUndef)),
          timeStarted,
          runType = RunType.Interactive,
          sparkSessionTaskRunId = taskRunId,
          taskRunId = taskRunId,
          userId = userID.getOrElse(""),
          branch = branch,
          prophecyUrl = prophecyURL,
          expectedInterims = expectedInterims,
          pipelineJson = Some(code),
          pipelineConfig = pipelineConfigOptional
        )

        val jobGroupStatusTrackRequest   = JobGroupStatusTrackRequest(
          session,
          jobGroup = getJobGroup(spark),
          jobGroupMatcher,
          Some(executionMetricsMetadata)
        )

        logger.info(
          "Interactive metrics collection beginning with metadata {}",
          truncate(executionMetricsMetadata.toString, addNewLine = true)
        )

        // Same rules as the job branch, read from session-suffixed keys. Here an in-memory catalog
        // is logged as a warning.
        val metricsWriteDetails: Option[MetricsWriteDetails] =
          getSparkPropertyWithLogging(getSessionAppendedKey(SparkConfDisableOffload, session), spark) match {
            case Some(prop) if prop.equals("true") =>
              logger.info("Execution metrics are disabled. So not offloading to Metric-Sink")
              None // this will be used as flag to offload
            case _ =>
              spark.conf.get(StaticSQLConf.CATALOG_IMPLEMENTATION.key) match {
                case "in-memory" =>
                  logger.warn(
                    "Execution metrics will not be stored because catalog implementation is in-memory"
                  )
                  None
                case catalogImpl =>
                  logger.info(
                    "Execution metrics will be stored because catalog implementation is {}",
                    catalogImpl
                  )
                  val providedPipelineMetricsTable =
                    getSparkPropertyWithLogging(getSessionAppendedKey(SparkConfPipelineMetricsTable, session), spark)
                  val providedComponentMetricsTable =
                    getSparkPropertyWithLogging(getSessionAppendedKey(SparkConfComponentMetricsTable, session), spark)
                  val providedInterimsTable =
                    getSparkPropertyWithLogging(getSessionAppendedKey(SparkConfInterimsTable, session), spark)
                  val names = MetricsTableNames(
                    providedPipelineMetricsTable,
                    providedComponentMetricsTable,
                    providedInterimsTable
                  )

                  val storageFormat = getSparkPropertyWithLogging(getSessionAppendedKey(SparkConfStorageFormat, session), spark)
                    .flatMap(MetricsStore(_)).getOrElse(MetricsStore(spark))
                  val isPartitioningDisabled = getSparkPropertyWithLogging(getSessionAppendedKey(SparkConfTablePartitioningDisabled, session), spark).getOrElse("false").toBoolean
                  Some(MetricsWriteDetails(names, storageFormat, isPartitioningDisabled))
              }
          }

        // Reruns with the same pipeline uuid reuse the existing store, and updateRunUID then
        // points it at this run's task id.
        sessionDataStore.putIfAbsent(
          uuid,
          new InMemoryStore(spark, uuid)
        )
        sessionDataStore(uuid).updateRunUID(taskRunId, taskRunId)
        sessionIdToListener
          .get(session)
          .foreach(
            _.beginInteractiveMetricsCollection(
              jobGroupStatusTrackRequest,
              pipelineProcesses,
              metricsWriteDetails
            )
          )
      }
    }
  }

  /**
   * Ends collection with no interim DataFrames to offload.
   */
  def end(spark: SparkSession): Unit = {
    end(spark, Nil)
  }

  /**
   * @param spark          SparkSession object
   */
  def end(
           spark: SparkSession,
           interimDetails: List[(InterimKey, DataFrame)]
           ): Unit = {

    val shouldCloseActorSystemAfter =
      (ProphecySparkSession(spark).isStandalone ||
        ProphecySparkSession(spark).isSparkSubmit)  &&
        !ProphecySparkSession(spark).isDatabricks &&
        !ProphecySparkSession(spark).isLivy &&
        sparkSessionToIdMap.size <= 1 && sessionIdToListener.size <= 1

    try {
      // A missing session or listener only logs a warning. The finally block still cleans up
      // either way.
      sparkSessionToIdMap.get(spark) match {
        case Some(session) =>
          sessionIdToListener.get(session) match {
            case Some(listener) =>
              logger.info("ending session {}", session)

              // The store is looked up by the listener's recorded uid, or by "" when it has none.
              val uuid = listener.metricsCollector.recordUID.getOrElse("")

              // The completion event is posted before collection is ended, and the events still on
              // the bus (the interims of the last stages) reach the store before it is offloaded.
              listener.postJobCompletionEvent()
              // Any exception while waiting is ignored, so collection still ends.
              Try(spark.sparkContext.listenerBus.waitUntilEmpty())
              listener.endMetricsCollection()

              // Log the in memory state
              logger.info(
                "In memory state at the end of the run\n" + sessionDataStore
                  .get(uuid)
                  .fold("*Couldn't find in memory state*")(_.toString)
              )

              // When CommonUtils.shouldOffloadInTestEnv returns true, the store stays in
              // sessionDataStore and nothing is offloaded here. Removing before offloading means a
              // second end for the same uuid offloads nothing.
              if(!CommonUtils.shouldOffloadInTestEnv(spark)) {
                sessionDataStore.remove(uuid) match {
                  case Some(store) =>
                    logger.info("Removed {} from sessionDataStore. Offloading to storage", uuid)
                    listener.offloadMetrics(
                      store,
                      interimDetails
                    )
                  case _ =>
                    logger.info("sessionDataStore did not have entry for {}", uuid)
                }
              }
              logger.info("ended session {}", session)
            case _ =>
              logger.warn(
                "Session {} had no entry in sessionIdToListener. Nothing to do",
                session
              )
          }
        case _ =>
          logger.warn("Spark session had no entry in sparkSessionToIdMap. Nothing to do")
      }
    } finally {
      // Ensure that we remove listener, close interim, etc. even if in case of any errors
      sparkSessionToIdMap
        .remove(spark)
        .map { session =>
          // Both session-keyed maps are cleared only for the id that was found, so another
          // session's entries stay untouched.
          sparkSessionIdToSparkSession.remove(session)
          sessionIdToListener.remove(session)
        }

      // Runs even when the SparkSession was never registered.
      InterimStore.close(spark)
    }
  }

  /**
   * Handles one arbitrary registered session per call, since TrieMap iteration has no defined
   * order. It sends SUCCEEDED and drops that session's map entries, but leaves sessionDataStore
   * and InterimStore untouched.
   */
  def end(): Unit = {
    if (sparkSessionToIdMap.nonEmpty) {
      val (headSpark, headSession) = sparkSessionToIdMap.head
      sessionIdToListener.get(headSession).foreach(_.sendJobPipelineEndEvent(PipelineStatus.SUCCEEDED))
      sparkSessionToIdMap.remove(headSpark)
      sessionIdToListener.remove(headSession)
      sparkSessionIdToSparkSession.remove(headSession)
    }
  }

  private def getSparkExecutionUrl(spark: SparkSession): Option[String] = {
    // Resolved with getSparkProperty's unprefixed-first order. Its presence decides whether start
    // registers a listener at all.
    getSparkProperty(SparkConfServiceUrlKey, spark)
  }

  def getRunningCode(spark: SparkSession, session: String): RecursiveDirectoryContent = {
    // For session "abc" the parts key is "spark.prophecy.metadata.pipeline.code.abc_parts". A
    // non-numeric value throws NumberFormatException.
    getSparkProperty(getSessionAppendedKey(SparkConfPipelineCodeKey, session) + "_parts", spark) match {
      case Some(parts) =>
        logger.info("Got code split in {} parts", parts)
        val compressedCodeBuffer = new StringBuffer()
        // With parts "3", chunks _0, _1 and _2 are appended in order. A missing chunk is skipped,
        // and the joined string is decompressed as a whole.
        0.until(parts.toInt).map { partID =>
          val compressedCode: Option[String] = getSparkProperty(getSessionAppendedKey(SparkConfPipelineCodeKey, session) + "_" + partID, spark)
          compressedCode.map(c => compressedCodeBuffer.append(c))
        }

        val decompressedCode = org.apache.spark.sql.prophecy.decompress(compressedCodeBuffer.toString)
        // The play-json parse is tried first, then parseJsonFallback, and an empty map if both
        // fail.
        val rdc: Map[String, String] = Try(Json.parse(decompressedCode).as[Map[String, String]]) match {
          case Success(value) => value
          case Failure(exception) =>
            logger.error("Failed to parse json using Jackson. Using native Scala json parser", exception)
            Try(parseJsonFallback(decompressedCode)) match {
              case Success(value) => value
              case Failure(exception) =>
                logger.error("Failed to parse json using native Scala json parser as well", exception)
                Map.empty
            }
        }
        // Byte length of the map's toString form, used only for logging.
        logger.info("Final code size = {}", rdc.toString().getBytes.length)
        rdc
      case None =>
        // Unsplit code is read from the plain session key, with no fallback parser, so a decode or
        // parse error propagates. A missing key gives an empty map.
        getSparkProperty(getSessionAppendedKey(SparkConfPipelineCodeKey, session), spark)
          .map { compressedCode =>
            Json
            .parse(org.apache.spark.sql.prophecy.decompress(compressedCode))
            .as[Map[String, String]]
          }
          .getOrElse(Map.empty)
    }
  }

  /**
   * Accepts only a top-level JSON object and keeps only entries whose key and value are both
   * strings. Numbers and nested values are dropped. Any other shape yields an empty map.
   */
  private def parseJsonFallback(jsonString: String): RecursiveDirectoryContent = {
    JSON.parseFull(jsonString) match {
      case Some(json) =>
        json match {
          case data: Map[_, _] =>
            data
              .collect {
                case (k: String, v: String) =>
                  k -> v
              }
              .toMap
          case _ =>
            logger.error("Failed to parse JSON: Unexpected JSON format")
            Map.empty
        }
      case None =>
        logger.error("Failed to parse JSON: No JSON object could be decoded")
        Map.empty
    }
  }

  /**
   * Used as an extractor, so it must match the whole URL. The group captures the path between
   * "jar:file:" and the first "!".
   */
  val JarRegex = "jar:file:(.*?)!.*?".r

}
