/*
 * Turns Spark stage-completion events into interim preview events for one Spark session. Each
 * stage's RDD names are split on '|' and matched against the session id to build interim keys. For
 * each key the shared InterimStore gives its stats, which hold row and statistics accumulators.
 * Once enough rows have been counted, the listener gathers the rows and per-field statistics,
 * resets the stats and posts a ProphecyInterimEvent on the same context's listener bus.
 */
package org.apache.spark.sql

import com.typesafe.scalalogging.LazyLogging
import org.apache.spark.scheduler.{SparkListener, SparkListenerStageCompleted, StageInfo}
import org.apache.spark.sql.InterimOutputHive.InterimRow
import org.apache.spark.sql.prophecy.util.CommonUtils.isBlank
import org.apache.spark.sql.prophecy.{FieldStat, ProphecyInterimEvent, RDDInterimKey, compress}
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.JavaConverters._

object ProphecyListener {
  private lazy val LOGGER: Logger = LoggerFactory.getLogger(classOf[ProphecyListener])

  /**
   * Reads the last '|' segment of each RDD name that has 4 or 5 segments and returns the first
   * non-blank one. For example, "a|b|c|s1" gives "s1". Names with other segment counts give an
   * empty string, which the blank filter drops, so the result is None when no RDD name matches.
   */
  def filterJobId(stageInfo: StageInfo): Option[String] = {
    stageInfo.rddInfos.map { rddInfo =>
      val split = rddInfo.name.split("\\|")
      val attachedJobId = split.length match {
        case size if size == 4 =>
          split(3)
        case size if size == 5 => split(4);
        case _                                         => new String()
      }
      attachedJobId
    }.filterNot(str => isBlank(str)).headOption
  }

}

class ProphecyListener(sparkSession: SparkSession, sessionId: Option[String]) extends SparkListener with LazyLogging {

  import ProphecyListener._

  /**
   * An absent session id becomes the empty string, and RDD names are compared against it.
   */
  val attachedSparkSessionId = sessionId.getOrElse("")

  private def checkInterim(stageCompleted: SparkListenerStageCompleted) = {
    LOGGER.info("Found Stage completed with rdds " + stageCompleted.stageInfo.rddInfos.map(_.name))
    // Interim RDD names hold the key parts followed by the session id, separated by '|'
    val interimsToCheck = stageCompleted.stageInfo.rddInfos.sorted.flatMap { rddInfo =>
      val split = rddInfo.name.split("\\|")
      split.length match {
        case size if size == 4 && split(3) == attachedSparkSessionId =>
          Some(RDDInterimKey(split(0), split(1), split(2), rddInfo.id))
        // With five segments the first one is skipped, so "x|a|b|c|s1" builds the same key as
        // "a|b|c|s1".
        case size if size == 5 && split(4) == attachedSparkSessionId =>
          Some(RDDInterimKey(split(1), split(2), split(3), rddInfo.id))
        case _ => None
      }
    }
    LOGGER.info("Found Interims to check: " + interimsToCheck)
    interimsToCheck.foreach { key =>
      // The store is looked up again for every key, so a key is skipped with only a log line when
      // the session has no store.
      InterimStore.getInterimStore(sparkSession) match {
        case Some(interimStore) =>
          interimStore.execute(
            key,
            stat => {
              val maxRowsReceived = interimStore.getMaxRowsReceivedForKey(key)
              // The callback acts only once the row counter reaches the store's maximum for this
              // key. With fewer rows the stats are left as they are for a later stage.
              if (stat.counterAccumulator.value >= maxRowsReceived) {
                val rows = stat.rowAccumulator.value.asScala.toList
                LOGGER.info("Found " + rows.length + " Interim Rows for " + key.toString)

                // Prefers the copy of the row accumulator reported with this stage, but only when
                // its name contains the session id. Its value may come back as any Java or Scala
                // collection type, so each type is turned into a List.
                val rows2 = stageCompleted.stageInfo.accumulables.get(stat.rowAccumulator.metadata.id) match {
                  case Some(accumulator) if accumulator.name.exists(name => name.contains(attachedSparkSessionId)) =>
                    accumulator.value match {
                      case Some(jitr: java.util.Iterator[InterimRow])   => jitr.asScala.toList
                      case Some(al: java.util.List[InterimRow])         => al.asScala.toList
                      case Some(al: java.lang.Iterable[InterimRow])     => al.asScala.toList
                      case Some(al: scala.collection.Seq[InterimRow])   => al.toList
                      case Some(al: scala.collection.Iterable[InterimRow])   => al.toList
                      case Some(al: scala.collection.Iterator[InterimRow])   => al.toList
                      // An unrecognised value type, or a missing matching accumulable, falls back
                      // to the rows read straight from the accumulator.
                      case _ =>
                        LOGGER.info("fallback to direct accumulator value")
                        rows
                    }
                case _ =>
                  LOGGER.info("Metadata id " + stat.rowAccumulator.metadata.id)
                  stageCompleted.stageInfo.accumulables.foreach {
                    case (id, accumulableInfo) =>
                      LOGGER.info("Id " + id + " accumulableInfo id -> " + accumulableInfo.id + " name -> " + accumulableInfo.name)
                  }
                  rows
              }
                // Sets a job group on the shared SparkContext, which tags any job later started
                // from this thread as belonging to this key.
                sparkSession.sparkContext.setJobGroup("Interim_" + key, "Interim for " + key);

                // A mismatch is only logged. The stage's copy, rows2, is still the one used below.
                if (rows.size != rows2.size) {
                  LOGGER.warn("!!!!!!!!!  Difference in interim sizes !!!!!!")
                }

                // Rows arrive in no set order, so they are sorted by partition and then by index
                // within it. Only the first numRows are kept, and these are already compressed
                // JSON.
                val allSortedRows =
                rows2.sortBy(interimRow => (interimRow.partitionId, interimRow.index))
                val jsonRows = allSortedRows.take(stat.numRows).map(_.rowCompressedJson)

                val collectStats = stat.basicStats

                // zip pairs each schema field with its accumulator by position, and stops at the
                // shorter of the two.
                val fieldStats = if (!collectStats) None
                else Some(stat.dataFrameSchema.fields.zip(stat.statsAccs).map {
                  case (field, statsAcc) =>
                    statsAcc match {
                      case longStatAcc: LongFieldStatAccumulator =>
                        val nulls = longStatAcc.nulls
                        val nonNulls = longStatAcc.nonNulls
                        val sum = longStatAcc.sum
                        val mins = longStatAcc.mins
                        val maxs = longStatAcc.maxs
                        val m2 = longStatAcc.m2
                        // With no non-null values, mean and stddev stay None, which also avoids
                        // dividing by zero.
                        val (mean, variance) = if (nonNulls.value == 0) {
                          (None, None)
                        } else {
                          val avg = (sum.value.toDouble / nonNulls.value.toDouble)
                          val meanSquared = (m2.value.toDouble / nonNulls.value.toDouble)
                          // Population variance, E[x²] − mean², which treats m2 as a sum of
                          // squares. For the values 1, 2, 3: sum = 6, m2 = 14, n = 3, so mean = 2
                          // and variance = 14/3 − 4 ≈ 0.667, giving a stddev of about 0.816.
                          val variance = meanSquared - (avg * avg)
                          (Some(avg), Some(variance))
                        }
                        FieldStat(
                          field = field.name,
                          nulls = Some(nulls.value),
                          nonNulls = Some(nonNulls.value),
                          min = scala.util.Try(mins.value.asScala.min).toOption,
                          max = scala.util.Try(maxs.value.asScala.max).toOption,
                          mean = mean,
                          stddev = variance.map(math.sqrt)
                        )
                      case doubleStateAcc: DoubleFieldStatAccumulator =>
                        val nulls = doubleStateAcc.nulls
                        val nonNulls = doubleStateAcc.nonNulls
                        val sum = doubleStateAcc.sum
                        val mins = doubleStateAcc.mins
                        val maxs = doubleStateAcc.maxs
                        val m2 = doubleStateAcc.m2

                        val (mean, variance) = if (nonNulls.value == 0) {
                          (None, None)
                        } else {
                          val avg = (sum.value / nonNulls.value.toDouble)
                          val meanSquared = (m2.value / nonNulls.value.toDouble)
                          val variance = meanSquared - (avg * avg)
                          (Some(avg), Some(variance))
                        }
                        FieldStat(
                          field = field.name,
                          nulls = Some(nulls.value),
                          nonNulls = Some(nonNulls.value),
                          min = scala.util.Try(mins.value.asScala.min).toOption,
                          max = scala.util.Try(maxs.value.asScala.max).toOption,
                          mean = mean,
                          stddev = variance.map(math.sqrt)
                        )
                      // String fields report only null counts and min and max, in the strings'
                      // natural ordering.
                      case stringStateAcc: StringFieldStatAccumulator =>
                        val nulls = stringStateAcc.nulls
                        val nonNulls = stringStateAcc.nonNulls
                        val mins = stringStateAcc.mins
                        val maxs = stringStateAcc.maxs
                        FieldStat(
                          field = field.name,
                          nulls = Some(nulls.value),
                          nonNulls = Some(nonNulls.value),
                          min = scala.util.Try(mins.value.asScala.min).toOption,
                          max = scala.util.Try(maxs.value.asScala.max).toOption
                        )
                      // Other field types report only null and non-null counts.
                      case statsAcc: OtherFieldStatAccumulator =>
                        val nulls = statsAcc.nulls
                        val nonNulls = statsAcc.nonNulls
                        FieldStat(field = field.name,
                          nulls = Some(nulls.value),
                          nonNulls = Some(nonNulls.value)
                        )
                    }
                }.toSeq)

                // The event's job id comes from the RDD name segment, and falls back to the
                // session id.
                val jobId = filterJobId(stageCompleted.stageInfo).getOrElse(attachedSparkSessionId)

                val event = ProphecyInterimEvent(
                  key.getProphecyInterimEventKey,
                  jobId,
                  stat.counterAccumulator.value,
                  jsonRows,
                  compress(
                    stat.dataFrameSchema.json
                  ),
                  Some(stat.numPartitions),
                  fieldStats
                )

                // Reset runs only after every value the event needs has been read, so the next
                // round of counting starts from zero for this key.
                stat.reset()
                sparkSession.sparkContext.listenerBus.post(event)

              } else {
                LOGGER.info(
                  "Ignoring interim event for key: " + key + " as it has only " + stat.counterAccumulator.value + " rows compared to max rows: " + maxRowsReceived)
              }
            }
          )
        case None =>
          LOGGER.info("Not found interimStore for spark session " + sparkSession + " for keys " + InterimStore)
      }

    }
  }

  /**
   * Every completed stage is checked, whatever job it belongs to. Stages whose RDD names don't end
   * with this session id produce no keys.
   */
  override def onStageCompleted(stageCompleted: SparkListenerStageCompleted): Unit = {
    LOGGER.info("Stage Completed: " + stageCompleted)
    checkInterim(stageCompleted)
  }

}
