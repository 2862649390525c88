/*
 * Holds the Play JSON metadata types for pipeline components: a three-value dataset role
 * enumeration, a component record with process, interim port and optional progress fields, and
 * fixed subgraph names.
 */
package org.apache.spark.sql.event

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import io.prophecy.libs.metadata.addProjectIdToProphecyUri
import org.apache.spark.sql.executionmetrics.InMemoryStore.GemProgress
import play.api.libs.json._

package object metadata {

  sealed trait DatasetType extends EnumEntry

  object DatasetType extends Enum[DatasetType] with PlayJsonEnum[DatasetType] {

    def values = findValues

    /**
     * Each value is quoted and the results are joined with " , ", giving 'Source' , 'Lookup' ,
     * 'Target' in declaration order.
     */
    val toListAsString =
      values.map { value => s"'$value'" } mkString (" , ")

    case object Source extends DatasetType

    case object Lookup extends DatasetType

    case object Target extends DatasetType

  }

  object ComponentDetails {
    /**
     * The macro-derived format omits gemProgress when it is None and accepts it missing on read.
     */
    implicit val format: OFormat[ComponentDetails] = Json.format[ComponentDetails]
  }

  case class ComponentDetails(
    componentURI:         String,
    componentType:        String,
    processID:            String,
    componentName:        String,
    interimProcessID:     String,
    interimComponentName: String,
    interimSubgraphName:  String,
    interimOutPortID:     String,
    gemProgress:          Option[GemProgress]
  ) {
    /**
     * Only componentURI is rewritten; this instance keeps its old URI.
     */
    def addProjectIdToComponentUri(optionalProjectId: Option[String]): ComponentDetails =
      this.copy(
        componentURI = addProjectIdToProphecyUri(this.componentURI, optionalProjectId)
      )
  }

  object Subgraph {
    val componentName = "Subgraph"
    val externalID    = "externalId"
  }
}
