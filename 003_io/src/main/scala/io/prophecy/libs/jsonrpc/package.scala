/*
 * Defines the JSON-RPC message model: requests, notifications and responses, with the Play JSON
 * formats that turn them into wire JSON and back. Each request and notification case class carries
 * a JsonRpcMethod annotation, and runtime reflection reads it to give the wire "method" name.
 * RequestMessage's format looks that name up in RequestMethod.methodToClassName, puts the class
 * name under "type" in params, and hands the object to the derived flat format; writing does the
 * reverse. Filters turns a request's optional filters into SQL predicate fragments and into the
 * storage metadata of the metrics tables it reads.
 */
package io.prophecy.libs

import enumeratum._
import julienrf.json.derived
import org.apache.spark.sql.executionmetrics.{
  DatasetRunsResponseCamelCase,
  HistoricalViewCodeResponse,
  InterimResponseCamelCase,
  PipelineRunsResponseCamelCase,
  ResponsesAsList
}
import org.apache.spark.sql.prophecy.util.CommonUtils.now
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.executionmetrics.evolutions.{MetricsStorageInitializer, MetricsStore, StorageMetadata}
import play.api.libs.json._
import play.api.libs.functional.syntax._
import io.prophecy.libs.core.RecursiveDirectoryContent

import java.io.{PrintWriter, StringWriter}
import java.sql.Timestamp
import scala.annotation.StaticAnnotation
import scala.reflect.runtime.{universe => ru}

package object jsonrpc {

  sealed trait JsonRpcMessage

  sealed trait RequestMethod {
    /**
     * Reflects on the runtime class of this instance and reads its JsonRpcMethod argument, for
     * example "pipelineRuns" for PipelineRunsRequest; lazy, so this runs at most once per instance
     * and throws on first access if the annotation is missing.
     */
    lazy val method: String = annotationMethod(getType(getClass).typeSymbol.asClass)

    private def getType[T](clazz: Class[T]): ru.Type = {
      val runtimeMirror = ru.runtimeMirror(clazz.getClassLoader)
      runtimeMirror.classSymbol(clazz).toType
    }

  }

  object RequestMethod {
    /**
     * Flat format: the subclass's fields sit at the top level beside a "type" field that holds the
     * subclass's name.
     */
    implicit val format: OFormat[RequestMethod] = derived.flat.oformat((__ \ "type").format[String])

    /**
     * Built once when the object is first used, from every concrete subclass of the sealed trait,
     * e.g. "datasetRuns" -> "DatasetRunsRequest"; if two classes share a method name, toMap keeps
     * the last one.
     */
    val methodToClassName: Map[String, String] = subclasses(ru.typeOf[RequestMethod].typeSymbol.asClass)
      .map(
        subclass =>
          annotationMethod(subclass.asClass) -> subclass.name.toString
      )
      .toMap
  }

  case class RequestMessage(id: String, method: RequestMethod) extends JsonRpcMessage

  sealed trait NotificationMethod {
    lazy val method: String = annotationMethod(getType(getClass).typeSymbol.asClass)

    private def getType[T](clazz: Class[T]): ru.Type = {
      val runtimeMirror = ru.runtimeMirror(clazz.getClassLoader)
      runtimeMirror.classSymbol(clazz).toType
    }
  }

  object NotificationMethod {
    implicit val format: OFormat[NotificationMethod] = derived.flat.oformat((__ \ "type").format[String])

    /**
     * Same wire-name to simple-class-name map as for requests, e.g. "keepAlive" -> "KeepAlive".
     */
    val methodToClassName: Map[String, String] = subclasses(ru.typeOf[NotificationMethod].typeSymbol.asClass)
      .map(
        subclass =>
          annotationMethod(subclass.asClass) -> subclass.name.toString
      )
      .toMap
  }

  case class NotificationMessage(method: NotificationMethod) extends JsonRpcMessage

  sealed trait ResponseMessage extends JsonRpcMessage {
    def id: String
  }

  sealed trait JsonRpcResult

  sealed trait DeleteStatus extends EnumEntry

  /**
   * Through PlayJsonEnum each entry is written and read as its name, "SUCCESS" or "FAILED".
   */
  object DeleteStatus extends Enum[DeleteStatus] with PlayJsonEnum[DeleteStatus] {

    case object SUCCESS extends DeleteStatus

    case object FAILED extends DeleteStatus

    override def values: scala.collection.immutable.IndexedSeq[DeleteStatus] = findValues
  }

  case class JsonRpcError(message: String, trace: Option[Seq[String]])

  case class Filters(submissionTimeLTE: Option[Long] = None,
                     runType: Option[String] = None,
                     lastUID: Option[String] = None,
                     fabricId: Option[String] = None,
                     dbSuffix: Option[String] = None,
                     createdBy: Option[String] = None,
                     metricsStore: Option[MetricsStore] = None) {

    import org.apache.spark.sql.executionmetrics._

    private def timestampFromLong(time: Option[Long]): Timestamp =
      // With no bound given, the current time from now is used, so the filter always has an upper
      // limit on creation time.
      new Timestamp(time.getOrElse(now))

    private def escapeStringLiteral(value: String): String =
      // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
      // is not doubled again: it's becomes it\'s, and a\b becomes a\\b.
      value.replace("\\", "\\\\").replace("'", "\\'")

    /**
     * Each fragment starts with " and", so the result is meant to follow an existing WHERE
     * condition; the order is fabric, creation time, creator. With tableName Some("t"), fabricId
     * Some("f1") and createdBy None, the result is the fabric test on t. with value 'f1', then
     * t.'s creation-time column <= the timestamp.
     */
    def appendPartitionFilterQueries(tableName: Option[String] = None): String = {

      val tablePrefixForQuery = tableName.map(tbl => s"$tbl.").getOrElse("")

      val andCreateAtQuery = s" and ${tablePrefixForQuery}$CreatedAt <= '${timestampFromLong(submissionTimeLTE)}'"

      val andFabricUIDQuery = fabricId
        .map(
          id => s" and ${tablePrefixForQuery}$FabricUID = '${escapeStringLiteral(id)}' "
        )
        .getOrElse("")

      val andCreatedByQuery = createdBy
        .map(
          createdBy => s" and ${tablePrefixForQuery}$CreatedBy = '${escapeStringLiteral(createdBy)}' "
        )
        .getOrElse("")

      andFabricUIDQuery + andCreateAtQuery + andCreatedByQuery

    }

    /** Storage of the metrics tables that the request reads: the default tables of its dbSuffix. */
    def getStorageMetadata(spark: SparkSession, user: String, store: Option[MetricsStore]): StorageMetadata =
      // Uses the store argument, not this object's metricsStore field, and falls back to
      // MetricsStore(spark) when that argument is None.
      MetricsStorageInitializer.createStorageMetadata(spark, MetricsTableNames(), dbSuffix, user,
        store.getOrElse(MetricsStore(spark)), readOnly = true)

  }

  /** Table names the user chose for the metrics; None takes the default table. */
  case class MetricsTableNames(pipelineMetrics: Option[String] = None,
                               componentMetrics: Option[String] = None,
                               interims: Option[String] = None) {
    /**
     * True only when all three names are None, meaning every table is the default.
     */
    def isEmpty: Boolean = pipelineMetrics.isEmpty && componentMetrics.isEmpty && interims.isEmpty
  }

  case class MetricsWriteDetails(names: MetricsTableNames, storageFormat: MetricsStore, isPartitioningDisabled: Boolean)

  /** Printed in place of a value kept out of logs. */
  val redacted: String = "<redacted>"

  /** Marks a class whose instances are sent to the execution service. */
  class Entity extends StaticAnnotation

  /** Marks a field whose content is kept out of logs. */
  class Redact extends StaticAnnotation

  /**
   * The annotation argument is the wire method name; every concrete subclass of RequestMethod and
   * NotificationMethod needs one, or building the method maps throws.
   */
  @JsonRpcMethod("keepAlive")
  case class KeepAlive() extends NotificationMethod

  @JsonRpcMethod("sparkEvent")
  case class SparkEventNotification(msg: String) extends NotificationMethod

  @JsonRpcMethod("interactiveCodeSnapshot")
  case class InteractiveCodeSnapshotRequest(userId: String,
                                            pipelineURI: String,
                                            uuid: String,
                                            code: RecursiveDirectoryContent,
                                            fabricId: String,
                                            branch: String,
                                            dbSuffix: String)
      extends RequestMethod

  @JsonRpcMethod("historicalView")
  case class HistoricalViewRequest(pipelineId: String, pipelineRunId: String, updatedBy: String, filters: Filters)
      extends RequestMethod

  @JsonRpcMethod("pipelineRuns")
  case class PipelineRunsRequest(pipelineUid: String, limit: Int, filters: Filters) extends RequestMethod

  @JsonRpcMethod("datasetRuns")
  case class DatasetRunsRequest(datasetUID: String, limit: Int, filters: Filters) extends RequestMethod

  @JsonRpcMethod("datasetRunsDetailed")
  case class DatasetRunsDetailedRequest(datasetRunID: String, user: String, filters: Filters) extends RequestMethod

  @JsonRpcMethod("deleteDatasetRun")
  case class DeleteDatasetRunRequest(datasetRunID: String, filters: Filters) extends RequestMethod

  @JsonRpcMethod("deletePipelineRun")
  case class DeletePipelineRunRequest(pipelineRunID: String, filters: Filters) extends RequestMethod

  @JsonRpcMethod("interims")
  case class Interims(runId: String, updatedBy: String, filters: Filters) extends RequestMethod

  @JsonRpcMethod("loadLastPipelineRunInterims")
  case class LoadLastPipelineRunInterimsRequest(pipelineUID: String, filters: Filters) extends RequestMethod

  /**
   * Results are written through JsonRpcResult's flat format, so each carries a "type" field with
   * its class name.
   */
  case class PipelineRunsResponse(response: ResponsesAsList[PipelineRunsResponseCamelCase]) extends JsonRpcResult

  case class HistoricalViewResponse(response: HistoricalViewCodeResponse) extends JsonRpcResult

  case class InterimResponse(response: ResponsesAsList[InterimResponseCamelCase]) extends JsonRpcResult

  case class DatasetRunsResponse(response: ResponsesAsList[DatasetRunsResponseCamelCase]) extends JsonRpcResult

  case class DatasetDetailedResponse(response: ResponsesAsList[DatasetRunsResponseCamelCase]) extends JsonRpcResult

  case class InteractiveCodeSnapshot(userId: String,
                                     pipelineURI: String,
                                     session: String,
                                     uuid: String,
                                     fabricId: String)

  case class DeletePipelineRunResponse(pipelineRunId: String,
                                       status: DeleteStatus,
                                       msg: Option[String] = None
                                      ) extends JsonRpcResult

  case class DeleteDatasetRunResponse(datasetRunId: String,
                                       status: DeleteStatus,
                                       msg: Option[String] = None
                                      ) extends JsonRpcResult

  case class JsonRpcMethod(method: String) extends StaticAnnotation

  /**
   * Takes the first annotation whose type conforms to JsonRpcMethod. In its tree the first child
   * is the constructor call and tail.head is the first argument, which must be a string literal; a
   * constant held in a val does not match and the call throws.
   */
  def annotationMethod(classSymbol: ru.ClassSymbol) =
    classSymbol.annotations
      .find(_.tree.tpe <:< ru.typeOf[JsonRpcMethod])
      .flatMap(
        _.tree.children.tail.head
          .collect {
            case ru.Literal(ru.Constant(value: String)) => value
          }
          .headOption
      )
      .getOrElse(throw new Exception(s"Missing annotation parameter on class $classSymbol"))

  def subclasses(root: ru.ClassSymbol): Set[ru.Symbol] = {
    // Depends on the sealed hierarchy: knownDirectSubclasses is filled only for sealed types.
    // Intermediate traits are walked recursively and only the non-trait symbols are returned.
    val (traits, classes) = root.knownDirectSubclasses.partition(_.asClass.isTrait)
    classes ++ traits.map(_.asClass).flatMap(subclasses)
  }

  object RequestMessage {
    implicit val format: OFormat[RequestMessage] = new OFormat[RequestMessage] {
      override def reads(json: JsValue): JsResult[RequestMessage] =
        (
          (__ \ "id").read[String] and
            (__ \ "method").read[String] and
            (__ \ "params").readNullableWithDefault[JsObject](None)
        )((id, method, params) =>
          RequestMethod.methodToClassName.get(method) match {
            // An unknown method name throws inside reads instead of giving a JsError.
            case None => throw new NoSuchElementException(s"Unknown method $method")
            case Some(methodClass) =>
              // Absent params count as an empty object, so {"id":"1","method":"keepAlive"}-style
              // requests with no fields still parse; as throws JsResultException if params do not
              // fit the class.
              val withType = params.getOrElse(JsObject.empty) + ("type" -> JsString(methodClass))
              RequestMessage(id, withType.as[RequestMethod])
          }
        ).reads(json)

      // Mirrors reads: the "type" tag is removed from params and the annotated name is written as
      // "method".
      override def writes(o: RequestMessage): JsObject =
        Json.obj(
          "id" -> o.id,
          "params" -> (Json.toJsObject(o.method) - "type"),
          "method" -> o.method.method
        )
    }
  }

  object NotificationMessage {
    /**
     * The method field is nested under "method" using NotificationMethod's flat format, so it
     * carries a "type" with the class name, not the wire method name.
     */
    implicit val format: OFormat[NotificationMessage] = Json.format[NotificationMessage]
  }

  object ResponseMessage {

    implicit val format: OFormat[ResponseMessage] = new OFormat[ResponseMessage] {
      // A valid response has exactly one of "result" and "error".
      override def reads(json: JsValue): JsResult[ResponseMessage] =
        (
          (__ \ "id").read[String] and
            (__ \ "result").readNullable[JsonRpcResult] and
            (__ \ "error").readNullable[JsonRpcError]
        )((id, result, error) =>
          (result, error) match {
            case (Some(r), None) => Success(id, r)
            case (None, Some(e)) => ResponseMessage.Error(id, e)
            // Both present or both absent throws instead of returning a JsError.
            case _ =>
              throw new Exception("") // TODO: Handle properly
          }
        ).reads(json)

      override def writes(response: ResponseMessage): JsObject = response match {
        // Each case is written with its own macro format: "id" plus "result" or "error".
        case r: Success => Json.toJsObject(r)(Json.format[Success])
        case r: Error   => Json.toJsObject(r)(Json.format[Error])
      }
    }

    case class Success(id: String, result: JsonRpcResult) extends ResponseMessage

    case class Error(id: String, error: JsonRpcError) extends ResponseMessage
  }

  object JsonRpcResult {
    implicit val format: OFormat[JsonRpcResult] =
      derived.flat.oformat((__ \ "type").format[String])
  }

  object JsonRpcError {

    def apply(exception: Throwable): JsonRpcError = {
      // The full stack trace is captured as text and split on newlines, one element per line.
      val sw = new StringWriter
      exception.printStackTrace(new PrintWriter(sw))
      JsonRpcError(exception.getMessage, Some(sw.toString.split("\n")))
    }

    implicit val format: OFormat[JsonRpcError] = Json.format[JsonRpcError]
  }

  object Filters {

    def partitionQueries(filters: Filters, tableName: Option[String] = None): String =
      filters.appendPartitionFilterQueries(tableName)

    /**
     * A missing dbSuffix becomes "default".
     */
    def findDbSuffix(filters: Filters): String = CreateDbSuffixFromUrl(filters.dbSuffix)

    implicit val filters: OFormat[Filters] = Json.format[Filters]
  }

  object CreateDbSuffixFromUrl {
    def apply(url: Option[String]): String = url.getOrElse("default")
  }

}
