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
    valueColumns: List[String],
    range:        Boolean = false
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

    // In key order, as the keys of data are.
    val keySchema = StructType(keyColumns.map(df.schema(_)))
    val valueSchema    = StructType(
      valueColumns.map(df.schema(_))
    )
    val structSchema   = StructType(
      List(
        StructField("key", keySchema, false),
        StructField("value", valueSchema, false)
      )
    )
    // Collects the whole table to the driver; keyColumns must be non-empty or head throws. Rows
    // sharing a key stay together in table order. A range lookup keys each row by (min, max, row
    // index), so that its matches can be put in table order.
    val data: Map[List[Any], Seq[Row]] = df
      .select(keyColumns.head, keyColumns.tail ::: valueColumns: _*)
      .collect()
      .map { row: Row =>
        val keyValues   = keyColumns.map(column => row.getAs[Any](column))
        val valueValues = Row.fromSeq(valueColumns.map(column => row.getAs[Any](column)))
        (keyValues, valueValues)
      }
      .toSeq
      .zipWithIndex
      .groupBy { case ((key, _), index) => if (range) key :+ index else key }
      .map { case (key, rows) => (key, rows.map(_._1._2)) }

    val broadcast = spark.sparkContext.broadcast(LookupTable(keySchema, valueSchema, data, range))

    accumulator.add((name, broadcast))
  }

  protected type LookupBroadcast = Broadcast[LookupTable]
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

    def reset(): Unit = data = Map()

    /**
     * A lookup registered again under the same name replaces the earlier one.
     */
    def add(value: Key): Unit = data = data + value

    def merge(other: AccumulatorV2[Key, Value]): Unit = other match {
      // On a name present in both, this accumulator's entry wins.
      case o: LookupsAccumulator => data = o.data ++ data
      case _                     => throw new Exception("MapAccumulator can be merged only with another ")
    }

    def value: Value = data
  }

  /** The registered table, read on the driver; lookup columns carry the broadcast to executors. */
  protected def registeredLookup(name: String): LookupBroadcast =
    lookupsAccumulator
      .flatMap(_.value.get(name))
      .getOrElse(throw new Exception(s"Lookup ${name} is not registered."))
}

/** A lookup table: rows by key values, or by (min, max, row index) for a range lookup. */
case class LookupTable(keySchema: StructType, valueSchema: StructType, rows: Map[List[Any], Seq[Row]], range: Boolean)
