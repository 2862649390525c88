/*
 * Builds lineage process records for source, target and custom-schema components by numbering
 * every schema column with an integer id. SchemaExprIdAppender keeps a running counter, so one
 * instance per lineage call keeps ids distinct across all ports of that call. Source and target
 * records add one transformation per output or input column; the custom-schema record instead lets
 * outputs reuse input ids by name.
 */
package io.prophecy.libs.lineage
import org.apache.spark.sql.types.StructType

class SchemaExprIdAppender() {
  /**
   * Last id handed out; starts at 0, so the first column gets 1, and it only grows on this
   * instance.
   */
  var exprId = 0
  /**
   * Numbers fields in order, e.g. (a, b) on a fresh instance gives a -> 1, b -> 2, and a later (c)
   * gives c -> 3. A repeated name keeps only its last id.
   */
  def convert(schema: StructType) = {
    schema.fields.map(_.name).toList.map { x =>
      exprId += 1
      x -> exprId
    }.toMap
  }
  // Reuses ids of columns already known by name, assigns fresh ids to the rest
  def convertWithExistingExprMp(schema: StructType, exprMp: Map[String, Int]) =
    schema.fields
      .map(_.name)
      .toList
      .map { x =>
        // Known names leave the counter untouched: with a -> 1 known and counter at 2, fields (a,
        // z) give a -> 1, z -> 3.
        if (exprMp.contains(x))
          x -> exprMp(x)
        else {
          exprId += 1
          x -> exprId
        }
      }
      .toMap
}

object LineageUtils {

  def getSourceLineage(
    id:            String,
    name:          String,
    inSchemas:     Map[String, StructType],
    outSchemas:    Map[String, StructType]
  ): LProcess = {

    // Inputs are numbered before outputs on one counter, so outputs never share an id with inputs,
    // even for equal names.
    val exprAppender                        = new SchemaExprIdAppender()
    val inputExprIdMap: Map[String, Map[String, Int]]  = inSchemas.map {
      case (id, schema) => id -> exprAppender.convert(schema)
    }
    val outputExprIdMap: Map[String, Map[String, Int]] = outSchemas.map {
      case (id, schema) => id -> exprAppender.convert(schema)
    }
    // Each output column is a destination carrying its port id and own id, fed by a source with an
    // empty port id and -1.
    val transformations                     = outputExprIdMap.flatMap {
      case (id, fieldsExprIdMp) =>
        fieldsExprIdMp.map {
          case (field, exprId) =>
            LTransformation(
              sources = List(LColumnReference("", field, -1)),
              destination = Some(LColumnReference(id, field, exprId))
            )
        }
    }.toList

    LProcess(
      id = id,
      name = name,
      component = "Source",
      transformations = Some(transformations),
      dataset = None,
      inputs =
        inputExprIdMap.mapValues(x => LSchema(x.map { case (k, v) => LColumn(k, v) }.toList)),
      outputs =
        outputExprIdMap.mapValues(x => LSchema(x.map { case (k, v) => LColumn(k, v) }.toList))
    )
  }

  def getTargetLineage(id: String,
                       name: String,
                       inSchemas: Map[String, StructType],
                       outSchemas: Map[String, StructType]
  ): LProcess = {

    val exprAppender                        = new SchemaExprIdAppender()
    val inputExprIdMap: Map[String, Map[String, Int]]  = inSchemas.map {
      case (id, schema) => id -> exprAppender.convert(schema)
    }
    val outputExprIdMap: Map[String, Map[String, Int]] = outSchemas.map {
      case (id, schema) => id -> exprAppender.convert(schema)
    }
    // Built from inputs instead: the source keeps its real id, the destination keeps the port id
    // but -1.
    val transformations                     = inputExprIdMap.flatMap {
      case (id, fieldsExprIdMp) =>
        fieldsExprIdMp.map {
          case (field, exprId) =>
            LTransformation(
              sources = List(LColumnReference("", field, exprId)),
              destination = Some(LColumnReference(id, field, -1))
            )
        }
    }.toList

    LProcess(
      id = id,
      name = name,
      component = "Target",
      transformations = Some(transformations),
      dataset = None,
      inputs =
        inputExprIdMap.mapValues(x => LSchema(x.map { case (k, v) => LColumn(k, v) }.toList)),
      outputs =
        outputExprIdMap.mapValues(x => LSchema(x.map { case (k, v) => LColumn(k, v) }.toList))
    )
  }

  def getDummyCustomSchemaComponentLineage(
    id:        String,
    name:      String,
    component: String,
    inSchemas:  Map[String, StructType],
    outSchemas: Map[String, StructType]
  ): LProcess = {

    val exprAppender                                   = new SchemaExprIdAppender()
    val inputExprIdMap: Map[String, Map[String, Int]]  = inSchemas.map {
      case (id, schema) => id -> exprAppender.convert(schema)
    }
    // When two input ports share a column name, the port visited later in the map's iteration
    // wins.
    val exprMp                                         = inputExprIdMap.values.foldLeft(Map[String, Int]())(_ ++ _)
    val outputExprIdMap: Map[String, Map[String, Int]] = outSchemas.map {
      case (id, schema) => id -> exprAppender.convertWithExistingExprMp(schema, exprMp)
    }

    LProcess(
      id = id,
      name = name,
      component = component,
      transformations = None,
      dataset = None,
      inputs =
        inputExprIdMap.mapValues(x => LSchema(x.map { case (k, v) => LColumn(k, v) }.toList)),
      outputs =
        outputExprIdMap.mapValues(x => LSchema(x.map { case (k, v) => LColumn(k, v) }.toList))
    )
  }

}
