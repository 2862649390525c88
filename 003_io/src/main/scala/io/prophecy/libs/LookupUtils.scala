package io.prophecy.libs

import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.util.AccumulatorV2
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.functions.udf
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.SparkSession

trait LookupUtils {

  private var lookupsAccumulator: Option[LookupsAccumulator] = None

  def registerLookup(
    name:         String,
    df:           DataFrame,
    keyColumns:   List[String],
    valueColumns: List[String]
  ): Unit = {

    val spark: SparkSession = df.sparkSession

    // Registered with the SparkContext only once per instance; later lookups are added to the same
    // accumulator.
    val accumulator = lookupsAccumulator match {
      case None =>
        val newAccumulator = new LookupsAccumulator()
        spark.sparkContext.register(newAccumulator, "LookupsAccumulator")
        lookupsAccumulator = Some(newAccumulator)
        newAccumulator
      case Some(existingAccumulator) => existingAccumulator
    }

    val keySchema = StructType(
      df.schema.filter(field => keyColumns.contains(field.name))
    )
    val valueSchema    = StructType(
      df.schema.filter(field => valueColumns.contains(field.name))
    )
    val structSchema   = StructType(
      List(
        StructField("key", keySchema, false),
        StructField("value", valueSchema, false)
      )
    )
    // Collects the whole table to the driver; keyColumns must be non-empty or head throws, and
    // with duplicate keys toMap keeps the last row.
    val data: Map[List[Any], Row] = df
      .select(keyColumns.head, keyColumns.tail ::: valueColumns: _*)
      .collect()
      .map { row: Row =>
        val keyValues   = keyColumns.map(column => row.getAs[Any](column))
        val valueValues = Row.fromSeq(valueColumns.map(column => row.getAs[Any](column)))
        (keyValues, valueValues)
      }
      .toMap

    val broadcast = spark.sparkContext.broadcast(data)

    accumulator.add((name, broadcast))
  }

  private type LookupBroadcast = Broadcast[Map[List[Any], Row]]
  private type Key             = (String, LookupBroadcast)
  private type Value           = Map[String, LookupBroadcast]

  // Collects the broadcast lookup tables, keyed by lookup name.
  private class LookupsAccumulator() extends AccumulatorV2[Key, Value] {
    private var data: Value = Map()

    def isZero: Boolean = data.isEmpty

    def copy(): AccumulatorV2[Key, Value] = {
      val copy = new LookupsAccumulator
      // The map is immutable and updates replace it, so sharing it between copies is enough.
      copy.data = data
      copy
    }

    def reset(): SubGraphUnit = data = Map()

    /**
     * A lookup registered again under the same name replaces the earlier one.
     */
    def add(value: Key): SubGraphUnit = data = data + value

    def merge(other: AccumulatorV2[Key, Value]): SubGraphUnit = other match {
      // On a name present in both, this accumulator's entry wins.
      case o: LookupsAccumulator => data = o.data ++ data
      case _                     => throw new Exception("MapAccumulator can be merged only with another ")
    }

    def value: Value = data
  }

  val lookup: UserDefinedFunction = udf((name: String, keyColumns: Any) => {
    val accumulator = lookupsAccumulator match {
      case None =>
        new LookupsAccumulator()
      case Some(existingAccumulator) => existingAccumulator
    }

    accumulator.value
      .get(name)
      .map(broadcast =>
        broadcast.value.get(keyColumns.asInstanceOf[List[Any]])
      )
      .getOrElse(throw new Exception(s"Lookup ${name} is not registered."))
  })
}
