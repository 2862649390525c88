/*
 * Adds missing columns to execution-metrics tables through ALTER TABLE statements. Each evolution
 * is a case object whose marker trait names the table kind it targets, and evolutions[T] picks
 * those matching T at runtime. performUpEvolutions checks each one against the table's current
 * schema and runs only those that are needed.
 */
package org.apache.spark.sql.executionmetrics

import com.typesafe.scalalogging.LazyLogging
import enumeratum.{Enum, EnumEntry}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.StructType

import scala.reflect.ClassTag
import scala.util.{Failure, Success, Try}

package object evolutions extends LazyLogging {
  /**
   * Marker traits declaring which table kind an evolution may alter.
   */
  sealed trait ExecutionMetricsSchema
  sealed trait PipelineRunsSchema extends ExecutionMetricsSchema
  sealed trait ComponentRunsSchema extends ExecutionMetricsSchema
  sealed trait InterimsSchema extends ExecutionMetricsSchema

  sealed trait SchemaEvolution extends EnumEntry {
    def required(schema: StructType): Boolean
    def up: String => String
  }

  case object SchemaEvolution extends Enum[SchemaEvolution] {

    case object Instrumentation extends ComponentRunsSchema with SchemaEvolution {

      /**
       * A present GemName column marks the evolution as applied, so running it again does nothing.
       */
      def required(schema: StructType): Boolean = !schema.fields.map(_.name).contains(GemName)

      /**
       * Builds one statement that adds all instrumentation columns to the given table name.
       */
      val up: String => String = fqtn => s"""
           |ALTER TABLE ${fqtn} ADD COLUMNS (
           |${GemName} STRING,
           |${ProcessId} STRING,
           |${GemType} STRING,
           |${InputGems} ARRAY<STRUCT<${GemName}: STRING, ${FromPort}: STRING, ${ToPort}: STRING, ${NumRows}: LONG>>,
           |${OutputGems} ARRAY<STRUCT<${GemName}: STRING, ${FromPort}: STRING, ${ToPort}: STRING, ${NumRows}: LONG>>,
           |${InPorts} ARRAY<STRING>,
           |${OutPorts} ARRAY<STRING>,
           |${NumRowsOutput} LONG,
           |${StdOut} ARRAY<STRUCT<${Content}: STRING, ${Time}: LONG>>,
           |${StdErr} ARRAY<STRUCT<${Content}: STRING, ${Time}: LONG>>,
           |${StartTime} LONG,
           |${EndTime} LONG,
           |${State} STRING,
           |${Exception} STRUCT<${ExceptionType}: STRING, ${Msg}: STRING, ${CauseMsg}: STRING, ${StackTrace}: STRING, ${Time}: LONG>
           |);
           |""".stripMargin
    }

    /**
     * Evolutions absent from this list are never returned by evolutions.
     */
    override def values: scala.collection.immutable.IndexedSeq[SchemaEvolution] =
      scala.collection.immutable.IndexedSeq(Instrumentation)

    def evolutions[T <: ExecutionMetricsSchema: ClassTag]: Seq[SchemaEvolution] = {
      val clazz = implicitly[ClassTag[T]].runtimeClass
      // For T = ComponentRunsSchema this yields Instrumentation; for PipelineRunsSchema it yields
      // nothing.
      values.filter(clazz.isInstance(_))
    }
  }

  /** applies schema evolutions on metrics tables */
  def performUpEvolutions[T <: ExecutionMetricsSchema: ClassTag](spark: SparkSession, fqtn: String): Unit = {
    // The schema is read once, so every required check sees it as it was before this call's
    // evolutions ran.
    val schema = spark.table(fqtn).schema
    SchemaEvolution
      .evolutions[T]
      .foreach {
        case (evolution) =>
          if (evolution.required(schema)) {
            Try(spark.sqlWithLogging(evolution.up(fqtn))) match {
              // Failures are only logged; later evolutions still run and the caller sees no error.
              case Failure(exception) =>
                logger.error(s"Failed to apply evolution `${evolution}` on table ${fqtn}", exception)
              case Success(value) =>
                logger.info("Successfully applied evolution `{}` on table {}", evolution: Any, fqtn: Any)
            }
          } else {
            logger.info("Evolution `{}` is not required for table {}", evolution, fqtn)
        }
      }
  }
}
