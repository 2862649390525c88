/*
 * Models captured sample rows for one component port and turns them to and from JSON. Two row
 * shapes share LInterimRowTrait: LInterimRow holds positional strings, while LInterimRow2 holds
 * values keyed by field name and puts them in the schema's order. LInterimContent carries the
 * rows, the schema and optional counts as a Spark listener event. Its Format writes each row
 * through that row's writes(schema) and leaves out absent optionals, but reads always rebuilds
 * rows as LInterimRow. The + operator merges two captures, and componentIteratorsAndInterims makes
 * one entry for each uid mapped from a capture's port.
 */
package io.prophecy.libs.core.interim

import org.apache.spark.scheduler.SparkListenerEvent
import org.apache.spark.sql.types._
import play.api.libs.json._

/**
 * Three ways to render one row against a schema: as a JSON array, as strings for display, and as
 * strings for serialization.
 */
sealed trait LInterimRowTrait {
  def asJs(schema: StructType): JsArray
  def asSeq(schema: StructType): Seq[String]
  def writes(schema: StructType): Seq[String]
}

case class LInterimRow(values: List[String]) extends LInterimRowTrait {

  // Produces a single-element array whose element is the array of values
  override def asJs(schema: StructType): JsArray = Json.arr(values.map(JsString))

  /**
   * The schema is ignored, so the number of values need not match the number of fields.
   */
  override def asSeq(schema: StructType): Seq[String] = values

  override def writes(schema: StructType): Seq[String] = asSeq(schema)

}

case class LInterimRow2(values: Map[String, JsValue]) extends LInterimRowTrait {

  override def asJs(schema: StructType): JsArray =
    // Fields missing from the map become JsNull, so the result always has one element per schema
    // field, and map keys that are not fields are dropped; fields a, b with map {a: "x"} give
    // ["x", null].
    JsArray(schema.fields.map(field => values.getOrElse(field.name, JsNull)))

  override def asSeq(schema: StructType): Seq[String] = schema.fields.map { field =>
    // Unlike asJs, a field missing from the map makes Map.apply throw NoSuchElementException.
    val value = values(field.name)
    value match {
      case JsString(str) => str
      // Non-string values are rendered as JSON text, so JsNumber(5) becomes "5" and JsNull becomes
      // "null".
      case _             => value.toString()
    }
  }

  /**
   * Because this goes through asJs, a missing field yields "null" here instead of throwing as
   * asSeq does.
   */
  override def writes(schema: StructType): Seq[String] = asJs(schema).value.map {
    case JsString(str) => str
    case other         => other.toString()
  }
}

object LInterimRow2 {
  implicit val format: OFormat[LInterimRow2] = Json.format[LInterimRow2]
}

object LInterimRow {
  /**
   * Only a Writes is defined, encoding the values under a single "values" key.
   */
  implicit val implicitInterimRowWrites: Writes[LInterimRow] = new Writes[LInterimRow] {
    def writes(interimRow: LInterimRow): JsValue = Json.obj(
      "values" -> interimRow.values
    )
  }

}

case class PartitionRowCount(id: Int, count: Long)

object PartitionRowCount {
  implicit val format: OFormat[PartitionRowCount] = Json.format[PartitionRowCount]
}

case class LInterimContent(subgraph:          String,
                           component:         String,
                           port:              String,
                           runId:             Option[String],
                           schema:            StructType,
                           interimRows:       List[LInterimRowTrait],
                           numRecords:        Option[Long] = None,
                           numPartitions:     Option[Int] = None,
                           stats:             Option[JsValue] = None,
                           detailedStats:     Option[JsValue] = None,
                           processId:         Option[String] = None,
                           rowsPerPartition:  Option[Seq[PartitionRowCount]] = None,
                           bytesProcessed:    Option[Long] = None,
                           runConfig:         Option[String] = None
                          ) extends SparkListenerEvent {

  /** Joins two captures of one port: rows are appended, counts added up. */
  def +(other: LInterimContent): LInterimContent = {
    // None with None stays None, a lone Some is kept unchanged, and two Somes are added: Some(3)
    // and None give Some(3), while Some(3) and Some(4) give Some(7).
    def sum[N: Numeric](a: Option[N], b: Option[N]): Option[N] = (a ++ b).reduceOption(implicitly[Numeric[N]].plus)
    // Because copy is used, this capture's subgraph, component, port, runId, schema, stats,
    // detailedStats, processId and runConfig are kept and other's values for them are discarded.
    // The rowsPerPartition sequences are concatenated, not summed by id.
    copy(
      interimRows = interimRows ++ other.interimRows,
      numRecords = sum(numRecords, other.numRecords),
      numPartitions = sum(numPartitions, other.numPartitions),
      rowsPerPartition = (rowsPerPartition ++ other.rowsPerPartition).reduceOption(_ ++ _),
      bytesProcessed = sum(bytesProcessed, other.bytesProcessed)
    )
  }
}

object LInterimContent {
  val sparkEventJsonField = "Interim Content"

  implicit val implicitInterimContentWrites: Format[LInterimContent] = new Format[LInterimContent] {
    def writes(interimContent: LInterimContent): JsValue = {
      // Each row is rendered by its own writes against this schema, so LInterimRow2 cells come out
      // in schema field order.
      Json.obj(
        "component"     -> interimContent.component,
        "port"          -> interimContent.port,
        "subgraph"      -> interimContent.subgraph,
        "schema"        -> Json.parse(interimContent.schema.json),
        "data"          -> interimContent.interimRows.map(_.writes(interimContent.schema))
      ) ++ (interimContent.numRecords match {
        // Each optional field is emitted only when it is present, so None leaves the key out
        // instead of writing null.
        case Some(value) => Json.obj("numRecords" -> value)
        case _           => Json.obj()
      }) ++ (interimContent.stats match {
        case Some(value) => Json.obj("stats" -> value)
        case _           => Json.obj()
      }) ++ (interimContent.detailedStats match {
        case Some(value) => Json.obj("detailedStats" -> value)
        case _           => Json.obj()
      }) ++ (interimContent.numPartitions match {
        case Some(value) => Json.obj("numPartitions" -> value)
        case _           => Json.obj()
      }) ++ (interimContent.processId match {
        case Some(value) => Json.obj("processId" -> value)
        case _           => Json.obj()
      }) ++ (interimContent.rowsPerPartition match {
        case Some(value) => Json.obj("rowsPerPartition" -> value)
        case _           => Json.obj()
      }) ++ (interimContent.bytesProcessed match {
        case Some(value) => Json.obj("bytesProcessed" -> value)
        case _           => Json.obj()
      }) ++ interimContent.runId.fold(Json.obj())(value => Json.obj("runId" -> value)) ++
        interimContent.runConfig.fold(Json.obj())(value => Json.obj("runConfig" -> value))
    }

    def reads(json: JsValue): JsResult[LInterimContent] = json match {
      // A JSON null decodes to a null reference, not to an error.
      case JsNull => JsSuccess(null)
      // Required keys are read with apply and as, which throw on a missing or mistyped value
      // instead of returning JsError. Optional keys become None when absent but still throw if
      // they have the wrong type. Data is read as lists of strings, so rows always come back as
      // LInterimRow, and a non-string cell fails.
      case jsObj: JsObject => JsSuccess(LInterimContent(
        component         = jsObj("component").as[String],
        port              = jsObj("port").as[String],
        subgraph          = jsObj("subgraph").as[String],
        runId             = (jsObj \ "runId").asOpt[String],
        runConfig         = (jsObj \ "runConfig").asOpt[String],
        schema            = structTypeFromJson(jsObj("schema").as[JsValue].toString()),
        interimRows       = jsObj("data").as[List[List[String]]].map(d => LInterimRow(d)),
        numRecords        = (jsObj \ "numRecords").toOption.map(_.as[Long]),
        numPartitions     = (jsObj \ "numPartitions").toOption.map(_.as[Int]),
        stats             = (jsObj \ "stats").toOption,
        detailedStats     = (jsObj \ "detailedStats").toOption,
        processId         = (jsObj \ "processId").toOption.map(_.as[String]),
        rowsPerPartition  = (jsObj \ "rowsPerPartition").toOption.map(_.as[Seq[PartitionRowCount]]),
        bytesProcessed    = (jsObj \ "bytesProcessed").toOption.map(_.as[Long])
      ))
      // Arrays, strings, numbers and booleans yield JsError.
      case _ => JsError("Not a valid Json for InterimContent")
    }
  }

  /** One entry for each component run on the interim's port, holding the interim as JSON. */
  def componentIteratorsAndInterims(interims: List[LInterimContent],
                                    portToUids: collection.Map[String, List[String]]): List[ComponentRunIdAndInterims] =
    // Produces one entry for each pair of interim and uid. A port missing from portToUids
    // contributes nothing, and a port with two uids yields two entries with identical JSON,
    // serialized separately.
    for {
      interim <- interims
      uid     <- portToUids.getOrElse(interim.port, Nil)
    } yield ComponentRunIdAndInterims(uid, interim.runId, Json.toJson(interim).toString)

  /**
   * The cast throws ClassCastException when the JSON describes a type other than a struct.
   */
  def structTypeFromJson(raw: String): StructType = DataType.fromJson(raw).asInstanceOf[StructType]
}
