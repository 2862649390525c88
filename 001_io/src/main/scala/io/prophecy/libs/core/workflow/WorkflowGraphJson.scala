/*
 * Supplies Play JSON formats that read and write the workflow graph model, with Spark data types
 * carried in Spark's own JSON form. Most case-class formats are macro-derived, and those built
 * with WithDefaultValues fill absent fields from constructor defaults. Workflow nodes take two
 * shapes, so a hand-written format chooses between group and process. Each format is a lazy val,
 * created on first use whatever the declaration order.
 */
package io.prophecy.libs.core.workflow

import io.prophecy.libs.core.code.CodeLanguage.{ backEndJsonFormat, frontEndJsonFormat }
import io.prophecy.libs.core.config.ConfigEntry
import org.apache.spark.sql.types.DataType
import play.api.libs.functional.syntax._
import play.api.libs.json._

trait WorkflowGraphJson {
  implicit lazy val sparkDataTypeFormat: Format[DataType] =
    new Format[DataType] {
      // Spark renders the type as a JSON string, which is parsed into a JsValue; StringType, for
      // example, becomes the JSON string "string".
      override def writes(dataType: DataType): JsValue = Json.parse(dataType.json)
      override def reads(json: JsValue): JsResult[DataType] =
        // Any failure inside fromJson throws an exception instead of producing a JsError.
        JsSuccess(DataType.fromJson(json.toString()))
    }
  implicit lazy val workflowEdgeFormat: Format[WorkflowEdge] = Json.format[WorkflowEdge]
  implicit lazy val nodePortFormat: Format[NodePort] = Json.using[Json.WithDefaultValues].format[NodePort]
  implicit lazy val nodePortsFormat: Format[NodePorts] = Json.using[Json.WithDefaultValues].format[NodePorts]
  implicit lazy val nodeMetadataFormat: Format[NodeMetadata] = Json.using[Json.WithDefaultValues].format[NodeMetadata]
  implicit lazy val configEntryFormat: Format[ConfigEntry] = Json.format[ConfigEntry]
  implicit lazy val metaInfoFormat: Format[MetaInfo] = Json.using[Json.WithDefaultValues].format[MetaInfo]
  implicit lazy val recordsLimitFormat: Format[RecordsLimit] = Json.using[Json.WithDefaultValues].format[RecordsLimit]
  implicit lazy val workflowFormat: Format[WorkflowGraph] = Json.using[Json.WithDefaultValues].format[WorkflowGraph]

  implicit lazy val workflowNodeFormat: Format[WorkflowNode] = WorkflowNodeFormat

  object WorkflowNodeFormat extends Format[WorkflowNode] {

    implicit lazy val workflowProcessFormat: Format[WorkflowProcess] =
      Json.using[Json.WithDefaultValues].format[WorkflowProcess]
    implicit lazy val workflowGroupFormat: Format[WorkflowGroup] =
      Json.using[Json.WithDefaultValues].format[WorkflowGroup]

    // A node is a group if its component is "SubGraph" or it carries nested processes and connections
    override def reads(json: JsValue): JsResult[WorkflowNode] =
      // Missing or non-string "component" throws here, before the other checks run; matching
      // ignores case, so "subgraph" counts.
      if ((json \ "component").as[String].equalsIgnoreCase("SubGraph")) {
        workflowGroupFormat.reads(json)
      } else if (
        json.asOpt[JsObject].map(_.keys).exists(fields => fields.contains("processes") && fields.contains("connections"))
      ) {
        workflowGroupFormat.reads(json)
      } else {
        // Any other node, lacking either "processes" or "connections", is read as a process.
        workflowProcessFormat.reads(json)
      }

    /**
     * On write the shape follows the node's runtime class, not its JSON fields.
     */
    override def writes(o: WorkflowNode): JsValue = o match {
      case group: WorkflowGroup     => workflowGroupFormat.writes(group)
      case process: WorkflowProcess => workflowProcessFormat.writes(process)
    }

  }

}
