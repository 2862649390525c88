package org.apache.spark.sql
import org.apache.spark.sql.InterimOutputHive.InterimRow
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.json.{JSONOptions, JacksonGenerator}
import org.apache.spark.sql.prophecy.compress
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.util.{CollectionAccumulator, LongAccumulator}

trait InterimIteratorWrapperTrait[T] extends Iterator[InternalRow] with Serializable {

  def collectStats: Boolean
  def statAccumulator: Array[FieldStatAccumulator]
  def rowAccumulator: CollectionAccumulator[InterimRow]
  def countAccumulator: LongAccumulator

  def partitionCounter: LongAccumulator
  def partitionId: Int

  def name: String
  def numRows: Int
  def schema: StructType

  def jsonForRow(r: InternalRow): String = {
    val writer = new java.io.StringWriter()
    val sch = schema
    // Timestamps and dates are written using the JVM default time zone of whichever process runs
    // this.
    val gen = new JacksonGenerator(sch, writer, new JSONOptions(Map.empty[String, String], java.util.TimeZone.getDefault.getID))
    gen.write(r)
    gen.flush()
    gen.close()
    writer.close()
    writer.toString
  }

  def underlying: Iterator[InternalRow]
  private var index = 0

  val partitionMins: Array[Option[Any]] = schema.fields.map(_ => None)
  val partitionMaxs: Array[Option[Any]] = schema.fields.map(_ => None)

  def hasNextAcc(field: StructField, index: Int, acc: FieldStatAccumulator): Unit

  def nextAcc(n: InternalRow, field: StructField, index: Int, acc: FieldStatAccumulator): Unit

  /**
   * This runs on every hasNext call that finds the partition empty, so a caller that checks
   * hasNext twice at the end triggers hasNextAcc twice.
   */
  override def hasNext: Boolean = {
    if (underlying.hasNext) {
      true
    }
    else {
      // Partition exhausted: let each field's accumulator finish its stats
      if (collectStats) {
        // zip stops at the shorter side, so fields without a matching accumulator get no stats.
        schema.fields.zipWithIndex.zip(statAccumulator).foreach {
          case ((field, index), acc) => hasNextAcc(field, index, acc)
        }
      }
      false
    }
  }

  /**
   * The sample JSON column is appended after all data fields.
   */
  lazy val interimSchema = StructType(
    schema.fields.toList :+ StructField("json", StringType, nullable = false)
  )

  override def next(): InternalRow = {
    val n: InternalRow = underlying.next()
    // Only the first numRows rows of this iterator are sampled, but index keeps counting every
    // row.
    if (index < numRows) {
      val writeRow: InterimOutputHive.InterimRow = InterimRow(partitionId, index, compress(jsonForRow(n)))
      rowAccumulator.add(writeRow)
    }
    index = index + 1
    countAccumulator.add(1)
    if (collectStats) {
      schema.fields.zipWithIndex.zip(statAccumulator).foreach {
        // This index is the field position and hides the row counter.
        case ((field, index), acc) => nextAcc(n, field, index, acc)
      }
    }
    n
  }
}
