/*
 * Converts Spark listener events to and from JSON text. Stage and task events, plus custom
 * interim-content, pipeline-progress and gem-progress events, are serialized here; every other
 * event goes to Spark's JsonProtocol. JsonProtocol methods whose presence and signatures vary are
 * found once by Scala reflection in JsonProtocolCompatibility, and they are preferred over the
 * local converter of the same name when found. json4s AST nodes are built, inspected and rendered
 * only through Json4sReflection, so values of that AST are typed as Any. Custom events are encoded
 * with Play JSON under a payload field, beside an "Event" field whose value selects the decoder in
 * sparkEventFromJson.
 */
package org.apache.spark.sql.prophecy.util

import com.fasterxml.jackson.databind.{DeserializationFeature, JsonNode, ObjectMapper}
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import io.prophecy.libs.core.interim.LInterimContent
import org.apache.spark.executor.TaskMetrics
import org.apache.spark.scheduler._
import org.apache.spark.sql.prophecy.ProphecyGemProgressEvent.gemProgressEventJsonField
import org.apache.spark.sql.prophecy.{
  ProphecyGemProgressEvent,
  ProphecyPipelineProgressEvent
}
import org.apache.spark.storage._
import org.apache.spark.util.Utils
import org.apache.spark.util.Utils.getFormattedClassName
import org.apache.spark.{util, _}
import org.json4s.{DefaultFormats, JValue}
import play.api.libs.json._

import java.util.Properties
import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.reflect.runtime.{universe => ru}
import scala.util.control.NonFatal

/**
 * The nested objects JsonProtocolCompatibility and Json4sReflection initialize on first use, so a
 * reflective lookup that throws surfaces at the first conversion that touches them rather than at
 * load time.
 */
object JsonUtils {

  import Json4sReflection.JValueAtRuntime

  /**
    * Utility Compatibility Object for [[JsonProtocol]] class.
    * This maintains compatibility with multiple versions of spark. It does so by finding relevant methods using
    * Scala reflection and invokes them - enabling a single artifact to fit into multiple versions of [[JsonProtocol]].
    */
  object JsonProtocolCompatibility {
    /**
     * Returns the static type tag of the argument; applied to the JsonProtocol module it yields
     * the module's singleton type, whose declarations are then searched by name.
     */
    private def getTypeTag[T: ru.TypeTag](obj: T): ru.TypeTag[T] = ru.typeTag[T]

    /**
     * Resolves JsonProtocol through the class loader that loaded this object, so the Spark classes
     * seen are the ones on that loader.
     */
    private val mirror = ru.runtimeMirror(
      getClass.getClassLoader
    ) // obtain runtime mirror

    /**
     * Primary search target: the singleton type known at compile time, reflected on the module
     * instance itself.
     */
    private val theType = getTypeTag(util.JsonProtocol).tpe
    private val jsonProtocolMirror = mirror.reflect(util.JsonProtocol)

    /**
     * Fallback search target: the module looked up again by its fully qualified name at run time,
     * with the declarations taken from the module symbol's type signature; it is searched only
     * when the primary type has no match.
     */
    private val jsonProtocolModule =
      mirror.staticModule("org.apache.spark.util.JsonProtocol")
    private val jsonProtocolObj = mirror.reflectModule(jsonProtocolModule).instance
    private val jsonProtocolMirrorFallback = mirror.reflect(jsonProtocolObj)
    private val theTypeFallback: ru.Type = jsonProtocolModule.typeSignature

    /**
     * Finds a JsonProtocol method by name whose result type has the given simple name, first on
     * the primary type and then on the fallback; None when neither has one. Only the simple name
     * is compared, so "JValue" matches a json4s JValue whatever its package.
     */
    def getMethodIfExists(methodName: String, returnTypeSimpleClassName: String): Option[ru.MethodMirror] = {
      def findMethod(t: ru.Type, im: ru.InstanceMirror): Option[ru.MethodMirror] = {
        val sparkEventClassFromJsonSymbol: ru.Symbol = t.decl(ru.TermName(methodName))
        val maybeMethod: Option[ru.MethodMirror] = {
          // Fast path: the single declaration under this name, accepted only if it is a method
          // with the wanted result type; otherwise the scan below picks the first matching
          // declaration.
          if (sparkEventClassFromJsonSymbol.isMethod && sparkEventClassFromJsonSymbol.asMethod.info.resultType.typeSymbol.name.toString == returnTypeSimpleClassName) {
            Some(im.reflectMethod(sparkEventClassFromJsonSymbol.asMethod))
          } else {
            None
          }
        }

        // Otherwise scan all declarations for a method with this name and return type
        maybeMethod.orElse {
          t.decls.find { sym =>
            sym.isMethod &&
            sym.name.toString == methodName &&
            sym.asMethod.info.resultType.typeSymbol.name.toString == returnTypeSimpleClassName
          }.map(sym => im.reflectMethod(sym.asMethod))
        }
      }

      // The primary type wins when both have a match; the fallback is consulted only on None.
      findMethod(theType, jsonProtocolMirror).orElse(findMethod(theTypeFallback, jsonProtocolMirrorFallback))
    }

    /**
     * Picks one overload of a method by comparing the simple names of its first parameter list
     * with argClasses and its result type with the given name. For example, classOf[String]
     * selects sparkEventFromJson(String) and skips an overload taking a JValue.
     */
    def getOverloadedMethodIfExists(methodName: String, returnTypeSimpleClassName: String, argClasses: Class[_]*): Option[ru.MethodMirror] = {
      def findOverloadedMethod(t: ru.Type, im: ru.InstanceMirror): Option[ru.MethodMirror] = {
        val method = t.decls.filter { sym => sym.isMethod && sym.name.toString == methodName }
          .collectFirst {
            case sym if hasCorrectSignature(sym.asMethod, returnTypeSimpleClassName, argClasses: _*) =>
              sym.asMethod
          }
        method.map(m => im.reflectMethod(m))
      }

      findOverloadedMethod(theType, jsonProtocolMirror).orElse(findOverloadedMethod(theTypeFallback, jsonProtocolMirrorFallback))
    }

    /**
     * Both result and parameter types are compared by simple name only, so two types with the same
     * simple name in different packages are treated as equal.
     */
    private def hasCorrectSignature(method: ru.MethodSymbol, returnTypeSimpleClassName: String, argClasses: Class[_]*): Boolean = {
      val correctReturnType = method.returnType.typeSymbol.name.toString == returnTypeSimpleClassName
      val params = method.paramLists.headOption.getOrElse(Nil)
      // Parameter counts must match exactly; only the first parameter list is checked, so an
      // implicit second list does not affect the match.
      val correctParamTypes = params.length == argClasses.length && params.zip(argClasses).forall {
        case (sym, cls) => sym.info.typeSymbol.name.toString == cls.getSimpleName
      }
      correctReturnType && correctParamTypes
    }

    // Methods of JsonProtocol looked up reflectively, as they are not available on every Spark version.
    val sparkEventToJsonStringMethod: Option[ru.MethodMirror] = getMethodIfExists("sparkEventToJsonString", "String")

    /**
     * Each of these is None when the running JsonProtocol has no such method with that result
     * type; callers then use the local converter of the same name in JsonUtils.
     */
    val sparkEventToJsonMethod: Option[ru.MethodMirror] = getMethodIfExists("sparkEventToJson", "JValue")

    val propertiesToJsonMethod: Option[ru.MethodMirror] = getMethodIfExists("propertiesToJson", "JValue")

    val rddInfoToJsonMethod: Option[ru.MethodMirror] = getMethodIfExists("rddInfoToJson", "JValue")

    val taskEndReasonToJsonMethod: Option[ru.MethodMirror] = getMethodIfExists("taskEndReasonToJson", "JValue")

    val taskMetricsToJsonMethod: Option[ru.MethodMirror] = getMethodIfExists("taskMetricsToJson", "JValue")

    // Overload taking a String
    val sparkEventFromJsonUsingStringMethod: Option[ru.MethodMirror] = getOverloadedMethodIfExists("sparkEventFromJson", "SparkListenerEvent", classOf[String])

    // Overload taking a JValue
    val sparkEventFromJsonUsingJValueMethod: Option[ru.MethodMirror] = getOverloadedMethodIfExists("sparkEventFromJson", "SparkListenerEvent", classOf[JValue])

    // Overload taking a JsonNode
    val sparkEventFromJsonUsingJsonNodeMethod: Option[ru.MethodMirror] = getOverloadedMethodIfExists("sparkEventFromJson", "SparkListenerEvent", classOf[JsonNode])
  }

  /**
   * Jackson mapper with Scala support that ignores JSON properties the target class lacks; used by
   * objectToPlayJsonViaJackson and by the last-resort decode in sparkEventFromJson.
   */
  private val mapper = new ObjectMapper().registerModule(DefaultScalaModule).configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

  /**
   * Stage, task and custom events are rendered by the local converters below; any other event goes
   * to JsonProtocol, preferring its JValue-returning method and then its String-returning one, and
   * throws when the running Spark has neither.
   */
  def sparkEventToJson(event: SparkListenerEvent): String = {
    event match {
      case stageSubmitted: SparkListenerStageSubmitted =>
        Json4sReflection.renderAndCompact(stageSubmittedToJson(stageSubmitted))
      case stageCompleted: SparkListenerStageCompleted =>
        Json4sReflection.renderAndCompact(stageCompletedToJson(stageCompleted))
      case taskStart: SparkListenerTaskStart =>
        Json4sReflection.renderAndCompact(taskStartToJson(taskStart))
      case taskGettingResult: SparkListenerTaskGettingResult =>
        Json4sReflection.renderAndCompact(taskGettingResultToJson(taskGettingResult))
      case taskEnd: SparkListenerTaskEnd =>
        Json4sReflection.renderAndCompact(taskEndToJson(taskEnd))
      case e: LInterimContent =>
        Json4sReflection.renderAndCompact(interimContentToJson(e))
      case pipelineEvent: ProphecyPipelineProgressEvent =>
        Json4sReflection.renderAndCompact(pipelineProgressEventToJson(pipelineEvent))
      case gemEvent: ProphecyGemProgressEvent =>
        Json4sReflection.renderAndCompact(gemProgressEventToJson(gemEvent))
      case _ =>
        // Not a prophecy event. Use compat methods to find spark's variant of sparkEventToJson.
        JsonProtocolCompatibility.sparkEventToJsonMethod match {
          // The reflected method returns a json4s value typed as Any, so it still needs the
          // reflective render and compact step.
          case Some(sparkEventToJsonMethod) =>
            // Prefer sparkEventToJson when available
            Json4sReflection.renderAndCompact(sparkEventToJsonMethod(event))
          case _ =>
            // Otherwise use sparkEventToJsonString
            JsonProtocolCompatibility.sparkEventToJsonStringMethod match {
              case Some(sparkEventToJsonStringMethod) =>
                // The method mirror returns Any; this variant already produces the final JSON
                // text.
                sparkEventToJsonStringMethod(event).asInstanceOf[String]
              case None =>
                throw new Exception(s"No method found to convert spark event $event to Json String")
            }
        }
    }
  }

  /**
   * Accumulators with these names are dropped from serialized accumulator lists.
   */
  private lazy val accumulableExcludeList = Set("internal.metrics.updatedBlockStatuses")

  /**
   * Turns every value into a JSON string field under the same key; field order follows the map's
   * iteration order, and an empty map gives an empty object.
   */
  def mapToJson(m: collection.Map[String, String]): JValueAtRuntime = {
    val jsonFields = m.map {
      case (k, v) => (k, Json4sReflection.JString(v))
    }
    Json4sReflection.JObject(jsonFields.toList)
  }

  /**
   * Parses with json4s and extracts into a mutable map using the implicit DefaultFormats declared
   * below; malformed JSON makes the parse throw.
   */
  def jsonStrToMap(jsonStr: String): mutable.Map[String, Any] = {
    import org.json4s._
    import org.json4s.jackson.JsonMethods._
    parse(jsonStr).extract[mutable.Map[String, Any]]
  }

  /**
   * Booleans and the replication count go through the object builder, which turns them into json4s
   * booleans and integers.
   */
  def storageLevelToJson(storageLevel: StorageLevel): JValueAtRuntime = {
    Json4sReflection.JObject(
      "Use Disk" -> storageLevel.useDisk,
      "Use Memory" -> storageLevel.useMemory,
      "Deserialized" -> storageLevel.deserialized,
      "Replication" -> storageLevel.replication
    )
  }

  /**
   * A null Properties yields JNothing, which json4s leaves out of the rendered text, so the field
   * disappears instead of being written as null.
   */
  def propertiesToJson(properties: Properties): JValueAtRuntime = {
    Option(properties).map { p =>
      mapToJson(p.asScala)
    }.getOrElse(Json4sReflection.JNothing)
  }

  /**
   * The optional scope is written as its own JSON text or, when absent, becomes JNothing and is
   * omitted; parent RDD ids become an array of integers.
   */
  def rddInfoToJson(rddInfo: RDDInfo): JValueAtRuntime = {
    val storageLevel = storageLevelToJson(rddInfo.storageLevel)
    val parentIds = Json4sReflection.JArray(rddInfo.parentIds.map(id => Json4sReflection.JInt(id)).toList)
    Json4sReflection.JObject(
      "RDD ID" -> rddInfo.id,
      "Name" -> rddInfo.name,
      "Scope" -> rddInfo.scope.map(_.toJson),
      "Callsite" -> rddInfo.callSite,
      "Parent IDs" -> parentIds,
      "Storage Level" -> storageLevel,
      "Number of Partitions" -> rddInfo.numPartitions,
      "Number of Cached Partitions" -> rddInfo.numCachedPartitions,
      "Memory Size" -> rddInfo.memSize,
      "Disk Size" -> rddInfo.diskSize
    )
  }

  /**
   * Locates a block manager by executor id, host and port.
   */
  def blockManagerIdToJson(blockManagerId: BlockManagerId): JValueAtRuntime = {
    Json4sReflection.JObject(
      "Executor ID" -> blockManagerId.executorId,
      "Host" -> blockManagerId.host,
      "Port" -> blockManagerId.port
    )
  }

  /**
   * Drops accumulators whose name is on the exclude list and sorts the rest by id, so the output
   * order does not depend on the input order; ids 5 and 2 are written as 2 then 5.
   */
  def accumulablesToJson(accumulables: Iterable[AccumulableInfo]): JValueAtRuntime = {
    Json4sReflection.JArray(accumulables
      .filterNot(x => x.name.exists(accumulableExcludeList.contains))
      .toList.sortBy(_.id).map(accumulableInfoToJson))
  }

  /**
   * Storage level is nested as its own object beside the memory and disk sizes.
   */
  def blockStatusToJson(blockStatus: BlockStatus): JValueAtRuntime = {
    val storageLevel = storageLevelToJson(blockStatus.storageLevel)
    Json4sReflection.JObject(
      "Storage Level" -> storageLevel,
      "Memory Size" -> blockStatus.memSize,
      "Disk Size" -> blockStatus.diskSize
    )
  }

  /**
   * Values of accumulators whose name starts with Spark's internal metrics prefix keep their
   * structure: Int and Long become JSON integers, and a Java list becomes an array of block id and
   * status pairs. Any other internal value becomes JNothing. All other accumulators, including
   * those with no name, are written as the value's toString, so a Long 42 becomes the number 42
   * under an internal name but the string "42" otherwise.
   */
  private[util] def accumValueToJson(name: Option[String], value: Any): JValueAtRuntime = {
    if (name.exists(_.startsWith(InternalAccumulator.METRICS_PREFIX))) {
      value match {
        case v: Int =>
          Json4sReflection.JInt(BigInt(v))
        case v: Long =>
          Json4sReflection.JInt(BigInt(v))
        // A list value holds (BlockId, BlockStatus) pairs of updated blocks
        case v: java.util.List[_] =>
          // Only entries that are (BlockId, BlockStatus) tuples are kept; anything else in the
          // list is skipped, so the array can be shorter than the input.
          val blockStatuses = v.asScala.toList.flatMap {
            case (id: BlockId, status: BlockStatus) =>
              Some(Json4sReflection.JObject(
                "Block ID" -> id.toString,
                "Status" -> blockStatusToJson(status)
              ))
            case _ =>
              // Ignore unsupported types rather than failing
              None
          }
          Json4sReflection.JArray(blockStatuses)
        case _ =>
          // Ignore unsupported types rather than failing
          Json4sReflection.JNothing
      }
    } else {
      // For all external accumulators, just use strings
      Json4sReflection.JString(value.toString)
    }
  }

  /**
   * The accumulator name decides the value format for both update and value; either one being None
   * becomes JNothing and is left out.
   */
  def accumulableInfoToJson(accumulableInfo: AccumulableInfo): JValueAtRuntime = {
    val name = accumulableInfo.name
    Json4sReflection.JObject(
      "ID" -> accumulableInfo.id,
      "Name" -> name,
      "Update" -> accumulableInfo.update.map(value => accumValueToJson(name, value)),
      "Value" -> accumulableInfo.value.map(value => accumValueToJson(name, value)),
      "Internal" -> accumulableInfo.internal,
      "Count Failed Values" -> accumulableInfo.countFailedValues,
      "Metadata" -> accumulableInfo.metadata
    )
  }

  private def emptyJson = Json4sReflection.JObject()

  /**
   * Every result starts with a "Reason" field holding the formatted class name of the reason,
   * followed by fields specific to a few reason types. Any other reason, for example a successful
   * task, yields only the "Reason" field.
   */
  def taskEndReasonToJson(taskEndReason: TaskEndReason): JValueAtRuntime = {
    val reason = Utils.getFormattedClassName(taskEndReason)
    val json: List[(String, Any)] = taskEndReason match {
      case fetchFailed: FetchFailed =>
        // The block manager address may be null here, in which case the field is omitted rather
        // than failing.
        val blockManagerAddress = Option(fetchFailed.bmAddress).map(blockManagerIdToJson)
          .getOrElse(Json4sReflection.JNothing)
        List(
          "Block Manager Address" -> blockManagerAddress,
          "Shuffle ID" -> fetchFailed.shuffleId,
          "Map ID" -> fetchFailed.mapId,
          "Reduce ID" -> fetchFailed.reduceId,
          "Message" -> fetchFailed.message
        )
      case exceptionFailure: ExceptionFailure =>
        val stackTrace = stackTraceToJson(exceptionFailure.stackTrace)
        val accumUpdates = accumulablesToJson(exceptionFailure.accumUpdates)
        List(
          "Class Name" -> exceptionFailure.className,
          "Description" -> exceptionFailure.description,
          "Stack Trace" -> stackTrace,
          "Full Stack Trace" -> exceptionFailure.fullStackTrace,
          "Accumulator Updates" -> accumUpdates
        )
      case taskCommitDenied: TaskCommitDenied =>
        List(
          "Job ID" -> taskCommitDenied.jobID,
          "Partition ID" -> taskCommitDenied.partitionID,
          "Attempt Number" -> taskCommitDenied.attemptNumber
        )
      // The optional loss reason is written via its toString, or omitted when absent.
      case ExecutorLostFailure(executorId, exitCausedByApp, reason) =>
        List(
          "Executor ID" -> executorId,
          "Exit Caused By App" -> exitCausedByApp,
          "Loss Reason" -> reason.map(_.toString)
        )
      case taskKilled: TaskKilled =>
        List(
          "Kill Reason" -> taskKilled.reason
        )
      case _ => Nil
    }
    // Prepending keeps "Reason" as the first field whatever the subtype.
    Json4sReflection.JObject(List("Reason" -> reason) ++ json)
  }

  /**
   * One object per frame; a null file name is turned into JNothing by the object builder, so that
   * field is then omitted.
   */
  def stackTraceToJson(stackTrace: Array[StackTraceElement]): JValueAtRuntime = {
    Json4sReflection.JArray(stackTrace.map { line =>
      Json4sReflection.JObject(
        "Declaring Class" -> line.getClassName,
        "Method Name" -> line.getMethodName,
        "File Name" -> line.getFileName,
        "Line Number" -> line.getLineNumber
      )
    }.toList)
  }

  /**
   * The "Event" value is the formatted class name of the event's companion, which is what
   * JsonProtocol decoders use to recognize it.
   */
  def stageCompletedToJson(stageCompleted: SparkListenerStageCompleted): JValueAtRuntime = {
    val stageInfo = stageInfoToJson(stageCompleted.stageInfo)
    Json4sReflection.JObject(
      "Event" -> Utils.getFormattedClassName(SparkListenerStageCompleted),
      "Stage Info" -> stageInfo
    )
  }

  /**
   * Properties go through JsonProtocol's own converter when the running Spark has one, otherwise
   * through the local null-tolerant propertiesToJson.
   */
  def stageSubmittedToJson(stageSubmitted: SparkListenerStageSubmitted): JValueAtRuntime = {
    val stageInfo = stageInfoToJson(stageSubmitted.stageInfo)
    val properties = JsonProtocolCompatibility.propertiesToJsonMethod match {
      case Some(propertiesToJsonMethod) => propertiesToJsonMethod(stageSubmitted.properties)
      case None => propertiesToJson(stageSubmitted.properties)
    }
    Json4sReflection.JObject(
      "Event" -> Utils.getFormattedClassName(SparkListenerStageSubmitted),
      "Stage Info" -> stageInfo,
      "Properties" -> properties
    )
  }

  /**
   * RDD infos use JsonProtocol's rddInfoToJson when found, otherwise the local one; submission
   * time, completion time and failure reason are optional and omitted when empty.
   */
  def stageInfoToJson(stageInfo: StageInfo): JValueAtRuntime = {
    val rddInfo = JsonProtocolCompatibility.rddInfoToJsonMethod match {
      case Some(rddInfoToJsonMethod) =>
        Json4sReflection.JArray(stageInfo.rddInfos.map(rddInfoToJsonMethod(_)).toList)
      case None =>
        Json4sReflection.JArray(stageInfo.rddInfos.map(rddInfoToJson).toList)
    }
    val parentIds = Json4sReflection.JArray(
      stageInfo.parentIds.map(id => Json4sReflection.JInt(id)).toList
    )
    // The Long timestamp is widened to BigInt implicitly before being wrapped as a JSON integer.
    val submissionTime = stageInfo.submissionTime.map(t => Json4sReflection.JInt(t))
      .getOrElse(Json4sReflection.JNothing)
    val completionTime = stageInfo.completionTime.map(t => Json4sReflection.JInt(t))
      .getOrElse(Json4sReflection.JNothing)
    val failureReason = stageInfo.failureReason.map(Json4sReflection.JString)
      .getOrElse(Json4sReflection.JNothing)
    Json4sReflection.JObject(
      "Stage ID" -> stageInfo.stageId,
      "Stage Attempt ID" -> stageInfo.attemptNumber,
      "Stage Name" -> stageInfo.name,
      "Number of Tasks" -> stageInfo.numTasks,
      "RDD Info" -> rddInfo,
      "Parent IDs" -> parentIds,
      "Details" -> stageInfo.details,
      "Submission Time" -> submissionTime,
      "Completion Time" -> completionTime,
      "Failure Reason" -> failureReason
    )
  }

  /**
   * Task start carries stage id, stage attempt and the task info object.
   */
  def taskStartToJson(taskStart: SparkListenerTaskStart): JValueAtRuntime = {
    val taskInfo = taskStart.taskInfo
    Json4sReflection.JObject(
      "Event" -> Utils.getFormattedClassName(SparkListenerTaskStart),
      "Stage ID" -> taskStart.stageId,
      "Stage Attempt ID" -> taskStart.stageAttemptId,
      "Task Info" -> taskInfoToJson(taskInfo)
    )
  }

  def taskGettingResultToJson(taskGettingResult: SparkListenerTaskGettingResult): JValueAtRuntime = {
    val taskInfo = taskGettingResult.taskInfo
    Json4sReflection.JObject(
      "Event" -> Utils.getFormattedClassName(SparkListenerTaskGettingResult),
      "Task Info" -> taskInfoToJson(taskInfo)
    )
  }

  /**
   * The end reason and metrics each prefer JsonProtocol's converter when present; metrics can be
   * null, in which case "Task Metrics" is omitted.
   */
  def taskEndToJson(taskEnd: SparkListenerTaskEnd): JValueAtRuntime = {
    val taskEndReason = JsonProtocolCompatibility.taskEndReasonToJsonMethod match {
      case Some(taskEndReasonToJsonMethod) => taskEndReasonToJsonMethod(taskEnd.reason)
      case None => taskEndReasonToJson(taskEnd.reason)
    }
    val taskInfo = taskEnd.taskInfo
    val taskMetrics = taskEnd.taskMetrics
    val taskMetricsJson = if (taskMetrics != null) {
      JsonProtocolCompatibility.taskMetricsToJsonMethod match {
        case Some(taskMetricsToJsonMethod) => taskMetricsToJsonMethod(taskMetrics)
        case None => taskMetricsToJson(taskMetrics)
      }
    } else {
      Json4sReflection.JNothing
    }
    Json4sReflection.JObject(
      "Event" -> Utils.getFormattedClassName(SparkListenerTaskEnd),
      "Stage ID" -> taskEnd.stageId,
      "Stage Attempt ID" -> taskEnd.stageAttemptId,
      "Task Type" -> taskEnd.taskType,
      "Task End Reason" -> taskEndReason,
      "Task Info" -> taskInfoToJson(taskInfo),
      "Task Metrics" -> taskMetricsJson
    )
  }

  /**
   * Locality is written as the enum value's toString; the time fields are Longs and become JSON
   * long values through the object builder.
   */
  def taskInfoToJson(taskInfo: TaskInfo): JValueAtRuntime = {
    Json4sReflection.JObject(
      "Task ID" -> taskInfo.taskId,
      "Index" -> taskInfo.index,
      "Attempt" -> taskInfo.attemptNumber,
      "Launch Time" -> taskInfo.launchTime,
      "Executor ID" -> taskInfo.executorId,
      "Host" -> taskInfo.host,
      "Locality" -> taskInfo.taskLocality.toString,
      "Speculative" -> taskInfo.speculative,
      "Getting Result Time" -> taskInfo.gettingResultTime,
      "Finish Time" -> taskInfo.finishTime,
      "Failed" -> taskInfo.failed,
      "Killed" -> taskInfo.killed
    )
  }

  // Prophecy Specific Event Processing
  val libsInterimContentClassName: String = getFormattedClassName(LInterimContent)
  /**
   * These formatted names are compared with the "Event" field in sparkEventFromJson; for interim
   * content it is the same name that interimContentToJson writes.
   */
  val pipelineProgressEventClassName: String = getFormattedClassName(ProphecyPipelineProgressEvent)
  val gemsProgressEventClassName: String = getFormattedClassName(ProphecyGemProgressEvent)

  /**
   * Implicit formats required by json4s extraction in jsonStrToMap and sparkEventFromJson, and
   * passed explicitly to the two-parameter render variant.
   */
  implicit private val format: DefaultFormats.type = DefaultFormats

  /**
   * The payload is a Play JSON value from the event's implicit Writes; the object builder converts
   * it into json4s because its class is in the Play JSON package. The same constant names the
   * "Event" value and the payload key.
   */
  def pipelineProgressEventToJson(pipelineProgressEvent: ProphecyPipelineProgressEvent): JValueAtRuntime = {
    Json4sReflection.JObject(
      "Event" -> ProphecyPipelineProgressEvent.pipelineProgressEventJsonField,
      ProphecyPipelineProgressEvent.pipelineProgressEventJsonField -> Json.toJson(pipelineProgressEvent)
    )
  }

  /**
   * Same layout as the pipeline event: the field-name constant is both the "Event" value and the
   * key of the Play-encoded payload.
   */
  def gemProgressEventToJson(gemProgressEvent: ProphecyGemProgressEvent): JValueAtRuntime = {
    Json4sReflection.JObject(
      "Event" -> gemProgressEventJsonField,
      gemProgressEventJsonField -> Json.toJson(gemProgressEvent)
    )
  }

  /**
   * The "Event" value is the formatted class name, while the payload sits under the content type's
   * own field name.
   */
  def interimContentToJson(interim: LInterimContent): JValueAtRuntime = {
    Json4sReflection.JObject(
      "Event" -> getFormattedClassName(LInterimContent),
      LInterimContent.sparkEventJsonField -> Json.toJson(interim)
    )
  }

  /**
   * Parses once and switches on the "Event" field. Custom events are decoded from their payload
   * field by converting it to Play JSON and applying the type's Reads. Any other event is passed
   * to JsonProtocol's sparkEventFromJson, trying the String, JValue and JsonNode overloads in that
   * order. Malformed JSON throws from the parse, which is outside the try.
   */
  def sparkEventFromJson(json: String): SparkListenerEvent = {
    import org.json4s._
    import org.json4s.jackson.JsonMethods._

    val parsedSparkEvent = parse(json)
    try {
      (parsedSparkEvent \ "Event").extract[String] match {
        // Backticks make the pattern compare against the existing val instead of binding a new
        // variable.
        case `libsInterimContentClassName` =>
          toPlayJson(parsedSparkEvent \ LInterimContent.sparkEventJsonField).as[LInterimContent]

        case `pipelineProgressEventClassName` =>
          toPlayJson(parsedSparkEvent \ ProphecyPipelineProgressEvent.pipelineProgressEventJsonField)
            .as[ProphecyPipelineProgressEvent]

        case `gemsProgressEventClassName` =>
          toPlayJson(parsedSparkEvent \ gemProgressEventJsonField).as[ProphecyGemProgressEvent]

        // Each overload is used only when found; the first one present decides the result, and if
        // none is, the thrown exception leads into the Jackson fallback below.
        case _ =>
          // Not a Prophecy event. Use compat methods to find spark's variant of sparkEventFromJson.
          JsonProtocolCompatibility.sparkEventFromJsonUsingStringMethod.map(_.apply(json).asInstanceOf[SparkListenerEvent])
            .orElse(JsonProtocolCompatibility.sparkEventFromJsonUsingJValueMethod.map(_.apply(parsedSparkEvent).asInstanceOf[SparkListenerEvent]))
            .orElse(JsonProtocolCompatibility.sparkEventFromJsonUsingJsonNodeMethod.map(_.apply(asJsonNode(parsedSparkEvent)).asInstanceOf[SparkListenerEvent]))
            .getOrElse(throw new Exception(s"No method found to convert spark event $parsedSparkEvent to Spark Listener Event"))
      }
    } catch {
      // Fall back to deserializing the event class with Jackson
      case NonFatal(_) =>
        // Reached on any non-fatal failure above: a missing "Event" field, a failed Play decode, a
        // JsonProtocol error or no matching method. Here "Event" must be a fully qualified class
        // name; a missing field, unknown class or non-event class throws again, and those errors
        // are not caught.
        val eventTypeClass = (parsedSparkEvent \ "Event").extract[String]
        // The class is loaded without running its static initializers, through this object's class
        // loader, and must be a SparkListenerEvent subtype.
        val claz = Class.forName(eventTypeClass, false, JsonUtils.getClass.getClassLoader).asSubclass(classOf[SparkListenerEvent])
        JsonUtils.mapper.readValue(json, claz)
    }
  }

  /**
   * Builds the shuffle read, shuffle write, input and output groups as nested objects first, then
   * places them under the top-level executor timings; updated blocks become an array of block id
   * and status objects.
   */
  def taskMetricsToJson(taskMetrics: TaskMetrics): JValueAtRuntime = {
    val shuffleReadMetrics =
      Json4sReflection.JObject(
        "Remote Blocks Fetched" -> taskMetrics.shuffleReadMetrics.remoteBlocksFetched,
        "Local Blocks Fetched" -> taskMetrics.shuffleReadMetrics.localBlocksFetched,
        "Fetch Wait Time" -> taskMetrics.shuffleReadMetrics.fetchWaitTime,
        "Remote Bytes Read" -> taskMetrics.shuffleReadMetrics.remoteBytesRead,
        "Remote Bytes Read To Disk" -> taskMetrics.shuffleReadMetrics.remoteBytesReadToDisk,
        "Local Bytes Read" -> taskMetrics.shuffleReadMetrics.localBytesRead,
        "Total Records Read" -> taskMetrics.shuffleReadMetrics.recordsRead)
    val shuffleWriteMetrics =
      Json4sReflection.JObject(
        "Shuffle Bytes Written" -> taskMetrics.shuffleWriteMetrics.bytesWritten,
        "Shuffle Write Time" -> taskMetrics.shuffleWriteMetrics.writeTime,
        "Shuffle Records Written" -> taskMetrics.shuffleWriteMetrics.recordsWritten)
    val inputMetrics =
      Json4sReflection.JObject(
      "Bytes Read" -> taskMetrics.inputMetrics.bytesRead,
      "Records Read" -> taskMetrics.inputMetrics.recordsRead
    )
    val outputMetrics =
      Json4sReflection.JObject(
      "Bytes Written" -> taskMetrics.outputMetrics.bytesWritten,
      "Records Written" -> taskMetrics.outputMetrics.recordsWritten
    )
    val updatedBlocks = Json4sReflection.JArray(taskMetrics.updatedBlockStatuses.toList.map { case (id, status) =>
      Json4sReflection.JObject(
        "Block ID" -> id.toString,
        "Status" -> blockStatusToJson(status)
      )
    })
    Json4sReflection.JObject(
      "Executor Deserialize Time" -> taskMetrics.executorDeserializeTime,
      "Executor Deserialize CPU Time" -> taskMetrics.executorDeserializeCpuTime,
      "Executor Run Time" -> taskMetrics.executorRunTime,
      "Executor CPU Time" -> taskMetrics.executorCpuTime,
      "Peak Execution Memory" -> taskMetrics.peakExecutionMemory,
      "Result Size" -> taskMetrics.resultSize,
      "JVM GC Time" -> taskMetrics.jvmGCTime,
      "Result Serialization Time" -> taskMetrics.resultSerializationTime,
      "Memory Bytes Spilled" -> taskMetrics.memoryBytesSpilled,
      "Disk Bytes Spilled" -> taskMetrics.diskBytesSpilled,
      "Shuffle Read Metrics" -> shuffleReadMetrics,
      "Shuffle Write Metrics" -> shuffleWriteMetrics,
      "Input Metrics" -> inputMetrics,
      "Output Metrics" -> outputMetrics,
      "Updated Blocks" -> updatedBlocks
    )
  }

  /**
   * Converts a Play JSON value into a json4s value recursively. Every number becomes a JSON
   * decimal, so JsNumber(3) turns into a decimal 3 rather than an integer; object field order
   * follows the Play object's iteration order.
   */
  private def toJson4s(json: JsValue): JValueAtRuntime = {
    json match {
      case JsString(str) => Json4sReflection.JString(str)
      case JsNull => Json4sReflection.JNull
      case JsBoolean(value) => Json4sReflection.JBool(value)
      case JsNumber(value) => Json4sReflection.JDecimal(value)
      case JsArray(items) => Json4sReflection.JArray(items.map(item => toJson4s(item)).toList)
      case JsObject(underlying) =>
        Json4sReflection.JObject(underlying
          .map {
            case (k, v) =>
              k -> toJson4s(v)
          }
          .toList)
    }
  }

  /**
   * Converts a json4s value into Play JSON, dispatching on the runtime simple class name because
   * the AST classes are only reachable reflectively. Singleton nodes end with "$", and JNothing
   * becomes JsNull. Containers are read through their "arr", "obj" or "set" accessors and scalars
   * through "values"; a JInt of 7 becomes JsNumber(7). Duplicate object keys collapse to the last
   * one through toMap, and any other node class throws.
   */
  private def toPlayJson(jValue: JValueAtRuntime): JsValue = {
    val clazz = jValue.getClass.getSimpleName
    clazz match {
      case "JArray" => JsArray(Json4sReflection.valueAs[List[JValueAtRuntime]](jValue, "arr").map(toPlayJson))
      case "JNull$" => JsNull
      case "JDouble" => JsNumber(Json4sReflection.valueAs[Double](jValue))
      case "JDecimal" => JsNumber(Json4sReflection.valueAs[BigDecimal](jValue))
      case "JObject" => JsObject(Json4sReflection.valueAs[List[(String, JValueAtRuntime)]](jValue, "obj").map {
        case (k, v) => k -> toPlayJson(v)
      }.toMap)
      case "JString" => JsString(Json4sReflection.valueAs[String](jValue))
      case "JInt" => JsNumber(BigDecimal(Json4sReflection.valueAs[BigInt](jValue)))
      case "JSet" => JsArray(Json4sReflection.valueAs[Set[JValueAtRuntime]](jValue, "set").toList.map(toPlayJson))
      case "JBool" => JsBoolean(Json4sReflection.valueAs[Boolean](jValue))
      case "JLong" => JsNumber(BigDecimal(Json4sReflection.valueAs[Long](jValue)))
      case "JNothing$" => JsNull
      case _ =>
        throw new RuntimeException(s"Unhandled clazz $clazz. jValue is $jValue. Please add support, if required.")
    }
  }

  /**
   * Serializes with the Jackson mapper to text and parses that text with Play, so the result
   * follows Jackson's bean serialization of the object.
   */
  def objectToPlayJsonViaJackson(o: Object): JsValue = {
    Json.parse(mapper.writeValueAsString(o))
  }

  /** Builds json4s values reflectively, whether the AST classes live in `org.json4s` or `org.json4s.JsonAST`. */
  object Json4sReflection {

    import scala.language.existentials

    /**
     * Returns the first class that loads from two candidate names: a top-level class in
     * org.json4s, or one nested in JsonAST. The doubled dollar is a literal "$" in the
     * interpolation, so "JString" also tries "org.json4s.JsonAST$JString". Throws
     * ClassNotFoundException when neither loads.
     */
    def getJ4sClazz(name: String): Class[_] = {
      val possibleRuntimeClasses = Seq(s"org.json4s.$name", s"org.json4s.JsonAST$$$name")
      // Each candidate is tried in order; a ClassNotFoundException just moves on to the next name.
      possibleRuntimeClasses.map(className => try {
        Some(Class.forName(className))
      } catch {
        case _: ClassNotFoundException =>
          None
      }).collectFirst {
        case Some(clazz) =>
          clazz
      }.getOrElse(throw new ClassNotFoundException(s"Class '$name' not found at either 'org.json4s' or 'org.json4s.JsonAST'"))
    }

    // json4s values are only known at runtime
    type JValueAtRuntime = Any

    // obtain runtime mirror
    private val mirror = ru.runtimeMirror(getClass.getClassLoader)
    /**
     * Constructors are resolved when this object initializes, so a json4s version lacking one of
     * these signatures fails on first use of the object. classOf[Boolean], classOf[Double] and
     * classOf[Long] denote the primitive types; the boxed arguments passed later are unboxed by
     * reflection.
     */
    private val jStringCtor = getJ4sClazz("JString").getDeclaredConstructor(classOf[String])
    private val jIntCtor = getJ4sClazz("JInt").getDeclaredConstructor(classOf[BigInt])
    private val jBoolCtor = getJ4sClazz("JBool").getDeclaredConstructor(classOf[Boolean])
    private val jDecimalCtor = getJ4sClazz("JDecimal").getDeclaredConstructor(classOf[BigDecimal])
    private val jDoubleCtor = getJ4sClazz("JDouble").getDeclaredConstructor(classOf[Double])
    private val jArrayCtor = getJ4sClazz("JArray").getDeclaredConstructor(classOf[List[_]])
    private val jObjectCtor = getJ4sClazz("JObject").getDeclaredConstructor(classOf[List[_]])
    private val jLongCtor = getJ4sClazz("JLong").getDeclaredConstructor(classOf[Long])
    /**
     * The case-object nodes are fetched from the static MODULE$ field of their classes.
     */
    val JNothing: JValueAtRuntime = getJ4sClazz("JNothing$").getField("MODULE$").get(null)
    val JNull: JValueAtRuntime = getJ4sClazz("JNull$").getField("MODULE$").get(null)

    /**
     * The render signature differs across json4s versions, so it is inspected once here: three
     * parameters ending in a Boolean and an EmptyValueStrategy select the three-argument call, and
     * two parameters ending in Formats select the two-argument one. Any other shape throws
     * IllegalArgumentException during initialization.
     */
    private val jsonMethodsInstanceMirror = mirror.reflect(org.json4s.jackson.JsonMethods)
    private val renderSymbol = ru.typeTag[org.json4s.jackson.JsonMethods].tpe.decl(ru.TermName("render"))
    private val renderMethod = jsonMethodsInstanceMirror.reflectMethod(renderSymbol.asMethod)
    /**
     * Flattening merges an implicit parameter list into the same list, so an implicit Formats
     * counts as the second parameter.
     */
    private val renderParams = renderSymbol.asMethod.paramLists.flatten.map(_.typeSignature)
    private val isTwoParamsRenderMethod = renderParams match {
      case List(_, p2, p3) if p2 =:= ru.typeOf[Boolean] && p3 =:= ru.typeOf[org.json4s.prefs.EmptyValueStrategy] => false
      case List(_, p2) if p2 =:= ru.typeOf[org.json4s.Formats] => true
      case _ => throw new IllegalArgumentException("No matching `JsonMethods.render` method signature found.")
    }

    /**
     * compact turns a rendered json4s tree into single-line JSON text.
     */
    private val compactSymbol = ru.typeTag[org.json4s.jackson.JsonMethods].tpe.decl(ru.TermName("compact"))
    private val compactMethod = jsonMethodsInstanceMirror.reflectMethod(compactSymbol.asMethod)

    def JString(v: String): JValueAtRuntime = jStringCtor.newInstance(v)

    def JInt(v: BigInt): JValueAtRuntime = jIntCtor.newInstance(v)

    def JDecimal(v: BigDecimal): JValueAtRuntime = jDecimalCtor.newInstance(v)

    /**
     * Widened to Double before boxing, so 0.1f is stored as 0.10000000149011612.
     */
    def JFloat(v: Float): JValueAtRuntime = jDoubleCtor.newInstance(Double.box(v.toDouble))

    def JDouble(v: Double): JValueAtRuntime = jDoubleCtor.newInstance(Double.box(v))

    def JBool(v: Boolean): JValueAtRuntime = jBoolCtor.newInstance(Boolean.box(v))

    /**
     * Elements are passed through unchanged, so callers must supply json4s values; raw Scala
     * values are converted only by the object builder.
     */
    def JArray(l: List[Any]): JValueAtRuntime = jArrayCtor.newInstance(l)

    /**
     * Varargs convenience form that delegates to the List overload, which converts each value.
     */
    def JObject(fields: (String, Any)*): JValueAtRuntime =
      JObject(fields.toList)

    def JLong(v: Long): JValueAtRuntime = jLongCtor.newInstance(Long.box(v))

    /**
     * Converts an arbitrary Scala value into a json4s value; case order matters. null and None
     * become JNothing, Some is unwrapped recursively, Play values are converted, and json4s values
     * pass through. Maps are matched before Iterable because a Map is also Iterable, and their
     * keys become strings. An Int becomes a JSON integer but a Long a JSON long, so Some(List(1,
     * "a")) yields an array of the integer 1 and the string "a". Unsupported types throw.
     */
    private def toJ(v: Any): Any = v match {
      case null => JNothing
      case None => JNothing
      case Some(x) => toJ(x)
      case jv if jv.getClass.getName.startsWith("play.api.libs.json") => toJson4s(jv.asInstanceOf[JsValue])
      case jv if jv.getClass.getName.startsWith("org.json4s") => jv
      case m: scala.collection.Map[_, _] =>
        JObject(m.iterator.map { case (k, vv) => k.toString -> toJ(vv) }.toList)
      case m: java.util.Map[_, _] =>
        JObject(m.asScala.iterator.map { case (k, vv) => String.valueOf(k) -> toJ(vv) }.toList)
      case it: Iterable[_] => JArray(it.map(toJ).toList)
      case arr: Array[_] => JArray(arr.toList.map(toJ))
      case s: String => JString(s)
      case i: Int => JInt(BigInt(i))
      case b: BigInt => JInt(b)
      case l: Long => JLong(l)
      case d: Double => JDouble(d)
      case bd: BigDecimal => JDecimal(bd)
      case b: Boolean => JBool(b)
      case f: Float => JFloat(f)
      case other =>
        throw new RuntimeException(s"Unsupported value type for JValue. Value: $other. Type: ${other.getClass.getName}. Please add support, if required.")
    }

    /**
     * Keys keep their order and duplicates are not merged; each value goes through toJ before the
     * reflective constructor is called.
     */
    def JObject(fields: List[(String, Any)]): JValueAtRuntime = {
      jObjectCtor.newInstance(fields.map {
        case (key, value) =>
          (key, toJ(value))
      })
    }

    /**
     * Calls a public zero-argument accessor by name, "values" by default, and casts the result;
     * for generic targets the cast is not checked here, so a mismatch only shows up where the
     * value is used.
     */
    def valueAs[T: ru.TypeTag](jValue: JValueAtRuntime, methodName: String = "values"): T = {
      jValue.getClass
        .getMethod(methodName)
        .invoke(jValue)
        .asInstanceOf[T]
    }

    /**
     * Calls render in the form detected at initialization: the two-parameter form gets the
     * implicit DefaultFormats explicitly, and the three-parameter form gets false for Unicode
     * escaping and the default empty-value strategy. The result is then compacted to a single-line
     * string.
     */
    def renderAndCompact(payload: JValueAtRuntime): String = {
      val renderedValue = isTwoParamsRenderMethod match {
        case true =>
          renderMethod(payload, format)
        case false =>
          renderMethod(payload, false, org.json4s.prefs.EmptyValueStrategy.default)
      }
      compactMethod(renderedValue).asInstanceOf[String]
    }

  }

}
