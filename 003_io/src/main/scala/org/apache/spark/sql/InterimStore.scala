/*
 * Tracks per-session interim data for Spark: it builds field-statistics accumulators, keeps a
 * store per SparkSession that follows interim keys from appended and planned through executed to
 * found, and holds per-session run configurations by port. FieldStatAccumulator's factories
 * register new accumulators with the session's SparkContext, and InterimStat bundles them with the
 * row, counter and schema data for one interim. InterimStore.apply caches one store per session
 * and attaches its event listener. InterimStore.close resets the store before dropping the
 * session's RunConfigStore entry. Both session maps are concurrent TrieMaps keyed by the
 * SparkSession instance.
 */
package org.apache.spark.sql

import com.typesafe.scalalogging.LazyLogging
import org.apache.spark.sql.InterimOutputHive.InterimRow
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.prophecy._
import org.apache.spark.sql.types.StructType
import org.apache.spark.util.{CollectionAccumulator, LongAccumulator}
import play.api.libs.json.{Json, OFormat}

import scala.collection.concurrent.TrieMap

object FieldStatAccumulator extends Serializable {
  /**
   * The string variant carries only null counts and min/max collections, with no running
   * StatsAccumulator.
   */
  def string(spark: SparkSession): StringFieldStatAccumulator = StringFieldStatAccumulator(
    spark.sparkContext.longAccumulator,
    spark.sparkContext.longAccumulator,
    spark.sparkContext.collectionAccumulator[String],
    spark.sparkContext.collectionAccumulator[String]
  )

  /**
   * Every factory call registers brand-new accumulators, so two calls for the same field never
   * share counts.
   */
  def long(spark: SparkSession): LongFieldStatAccumulator = LongFieldStatAccumulator(
    spark.sparkContext.longAccumulator,
    spark.sparkContext.longAccumulator,
    spark.sparkContext.collectionAccumulator[Long],
    spark.sparkContext.collectionAccumulator[Long],
    InterimStore.statsAccumulator(spark)
  )

  def date(spark: SparkSession): DateFieldStatAccumulator = DateFieldStatAccumulator(
    spark.sparkContext.longAccumulator,
    spark.sparkContext.longAccumulator,
    spark.sparkContext.collectionAccumulator[Long],
    spark.sparkContext.collectionAccumulator[Long],
    InterimStore.statsAccumulator(spark)
  )

  def timestamp(spark: SparkSession): TimestampFieldStatAccumulator = TimestampFieldStatAccumulator(
    spark.sparkContext.longAccumulator,
    spark.sparkContext.longAccumulator,
    spark.sparkContext.collectionAccumulator[Long],
    spark.sparkContext.collectionAccumulator[Long],
    InterimStore.statsAccumulator(spark)
  )

  def double(spark: SparkSession): DoubleFieldStatAccumulator = DoubleFieldStatAccumulator(
    spark.sparkContext.longAccumulator,
    spark.sparkContext.longAccumulator,
    spark.sparkContext.collectionAccumulator[Double],
    spark.sparkContext.collectionAccumulator[Double],
    InterimStore.statsAccumulator(spark)
  )

  /**
   * For types outside the numeric, string and temporal cases, only null and non-null counts are
   * kept.
   */
  def other(spark: SparkSession): OtherFieldStatAccumulator = OtherFieldStatAccumulator(
    spark.sparkContext.longAccumulator,
    spark.sparkContext.longAccumulator
  )
}

sealed trait FieldStatAccumulator extends Serializable {
  /**
   * Only the two counters are cleared here; the mins, maxs and runningStats held by subclasses
   * keep their values.
   */
  def reset(): Unit = {
    nulls.reset()
    nonNulls.reset()
  }

  val nulls: LongAccumulator
  val nonNulls: LongAccumulator
}

case class LongFieldStatAccumulator(
  nulls:    LongAccumulator,
  nonNulls: LongAccumulator,
  mins:     CollectionAccumulator[Long],
  maxs:     CollectionAccumulator[Long],
  runningStats: StatsAccumulator
) extends FieldStatAccumulator

case class DoubleFieldStatAccumulator(
  nulls:    LongAccumulator,
  nonNulls: LongAccumulator,
  mins:     CollectionAccumulator[Double],
  maxs:     CollectionAccumulator[Double],
  runningStats: StatsAccumulator
) extends FieldStatAccumulator

case class StringFieldStatAccumulator(
  nulls:    LongAccumulator,
  nonNulls: LongAccumulator,
  mins:     CollectionAccumulator[String],
  maxs:     CollectionAccumulator[String]
) extends FieldStatAccumulator

case class DateFieldStatAccumulator(
  nulls:    LongAccumulator,
  nonNulls: LongAccumulator,
  mins:     CollectionAccumulator[Long],
  maxs:     CollectionAccumulator[Long],
  runningStats: StatsAccumulator
) extends FieldStatAccumulator

case class TimestampFieldStatAccumulator(
  nulls:    LongAccumulator,
  nonNulls: LongAccumulator,
  mins:     CollectionAccumulator[Long],
  maxs:     CollectionAccumulator[Long],
  runningStats: StatsAccumulator
) extends FieldStatAccumulator

case class OtherFieldStatAccumulator(
  nulls:    LongAccumulator,
  nonNulls: LongAccumulator,
) extends FieldStatAccumulator

/**
 * Groups everything gathered for one interim: per-field accumulators in statsAccs, collected rows,
 * a row counter, a partition counter, and several schemas with their sizes.
 */
case class InterimStat(
  dataFrameSchema:    StructType,
  basicStats:         Boolean,
  statsAccs:          Array[FieldStatAccumulator],
  rowAccumulator:     CollectionAccumulator[InterimRow],
  counterAccumulator: LongAccumulator,
  partitionCounter:   LongAccumulator,
  rowAccSchema:       StructType,
  schema:             StructType,
  numPartitions:      Int,
  numRows:            Int,
  schemaJson:         Seq[InternalRow],
  schemaSchema:       StructType
) extends Serializable {
  /**
   * Clears the collected rows, both counters, and each field's null and non-null counts.
   */
  def reset(): Unit = {
    rowAccumulator.reset()
    counterAccumulator.reset()
    partitionCounter.reset()
    statsAccs.foreach(_.reset())
  }
}

object InterimStore extends Serializable {
  /**
   * Keys are SparkSession instances, so each session has its own store.
   */
  private val mapOfSparkSessionToInterimStore: TrieMap[SparkSession, InterimStore] = new TrieMap[SparkSession, InterimStore]()

  /**
   * One store per session; only the store that gets cached registers its listener through
   * setSpark, so later calls reuse that listener.
   */
  def apply(spark: SparkSession): InterimStore = mapOfSparkSessionToInterimStore.get(spark).getOrElse {
    val store = new InterimStore(spark)
    // If another thread cached a store first, putIfAbsent returns that store and the new one is
    // dropped without registering a listener; otherwise setSpark attaches the listener and returns
    // the new store.
    mapOfSparkSessionToInterimStore.putIfAbsent(spark, store).getOrElse(store.setSpark())
  }

  def reset(spark: SparkSession): Unit = {
    // Removes the cached store and resets it; for an unknown session this does nothing.
    mapOfSparkSessionToInterimStore.remove(spark).fold(())(_.reset())
  }

  /**
   * Registers the StatsAccumulator unnamed with the SparkContext so executor updates are merged
   * back to the driver.
   */
  def statsAccumulator(spark: SparkSession): StatsAccumulator = {
    val statsAccumulator = new StatsAccumulator()
    spark.sparkContext.register(statsAccumulator)
    statsAccumulator
  }

  def close(spark: SparkSession): Unit = {
    // The interim store and its listener are removed first, then the session's run configuration
    // is dropped.
    reset(spark)
    RunConfigStore.close(spark)
  }

}

/**
 * Each constructor default builds its own empty TrieMap, so stores do not share tracking state
 * unless maps are passed in.
 */
class InterimStore(sparkSession: SparkSession,
                   appendedInterims: TrieMap[InterimKey, Boolean] = TrieMap.empty,
                   plannedInterims: TrieMap[InterimKey, Boolean] = TrieMap.empty,
                   executedInterims: TrieMap[InterimKey, List[RDDInterimKey]] = TrieMap.empty,
                   foundInterims: TrieMap[RDDInterimKey, InterimStat] = TrieMap.empty)
  extends LazyLogging {

  def interimSummary(): InterimSummary = {
    InterimSummary(
      appended = appendedInterims.keys.toList,
      planned = plannedInterims.keys.toList,
      executed = executedInterims.keys.toList,
      found = foundInterims.keys.map(_.interimKey).toList
    )
  }

  def foundInterim(key: RDDInterimKey): Option[InterimStat] = {
    foundInterims.get(key)
  }

  logger.info("Session Id {}", MetricsCollector.getUniqueSessionId(sparkSession))

  // Falls back to a fresh listener when none was registered for this session
  val listener: ProphecyEventSendingListener =
    MetricsCollector.getListenerFromSparkSession(sparkSession).getOrElse {
      logger.info("Event sending listener was not pre-created. This is probably a bug")
      // The fallback uses an empty session id when none can be read and passes None and false for
      // its other settings.
      new ProphecyEventSendingListener(sparkSession, None, MetricsCollector.getUniqueSessionId(sparkSession).getOrElse(""), false)
    }

  /**
   * Detaches the listener and logs the four maps; their contents stay in place.
   */
  def reset(): Unit = {
    removeListener()
    logger.info("appended interims ({}: {}", appendedInterims.size, appendedInterims)
    logger.info("planned interims ({}: {}", plannedInterims.size, plannedInterims)
    logger.info("executed interims ({}: {}", executedInterims.size, executedInterims)
    logger.info("found interims ({}: {}", foundInterims.size, foundInterims)
  }

  def updatePlannedInterims(interimKey: InterimKey): Unit = {
    plannedInterims.put(
      interimKey,
      true
    )
    logger.info("Adding to planned interims: {}", interimKey)
  }

  def updateAppendedInterims(interimKey: InterimKey): Unit = {
    appendedInterims.put(
      interimKey,
      true
    )
    logger.info("Adding to appended interims: {}", interimKey)
  }

  /**
   * Appends to the interim's RDD key list, starting from an empty list. Two calls with r1 then r2
   * leave List(r1, r2).
   */
  def updateExecutedInterims(interimKey: InterimKey, key: RDDInterimKey): Unit = {
    executedInterims.put(
      interimKey,
      executedInterims.getOrElseUpdate(interimKey, List()) :+ key
    )
    logger.info("Adding to executed interims: {} with rdd: {}", interimKey, key)
  }

  def update(key: RDDInterimKey, stat: InterimStat): Unit = {
    // A later stat for the same RDD key replaces the earlier one.
    foundInterims.update(key, stat)
    logger.info("Adding to found interims: {} with rdd: {}", key.interimKey, key)
  }

  def setSpark(): InterimStore = {
    // The contains check keeps the same listener from being added to the bus twice.
    if(!sparkSession.sparkContext.listenerBus.listeners.contains(listener)) {
      sparkSession.sparkContext.addSparkListener(listener)
    }
    this
  }

  def getMaxRowsReceivedForKey(rddInterimKey: RDDInterimKey): Long =
    // Takes the largest row counter among found entries sharing the given key's event key;
    // counters of 10 and 25 give 25. With no match, max on the empty iterator throws.
    this.foundInterims.filterKeys{ k =>
      k.getProphecyInterimEventKey == rddInterimKey.getProphecyInterimEventKey
    }.valuesIterator.map(_.counterAccumulator.value).max

  def execute(key: RDDInterimKey)(f: InterimStat => Unit): Unit = {
    // When no stat exists, f is skipped and only an error is logged, so callers get no exception.
    foundInterims.get(key) match {
      case Some(stat) => f(stat)
      case None =>
        logger.error(
          "Interim key `{}` not found. InterimExecBase's doExecute didn't run for this stage",
          key
        )
    }
  }

  def removeListener(): Unit = {
    sparkSession.sparkContext.removeSparkListener(listener)
  }

  override def toString(): String =
    s"Interim Store(SparkSession = $sparkSession, interimKeys = ${foundInterims.keys})"
}

object RunConfigStore {

  def close(spark: SparkSession): Option[RunConfigStore.PortConfig] = {
    // Returns the removed config, or None when the session had none.
    RunConfigStore.sessionRunConfigStore.remove(spark)
  }

  type RunConfigMap = Map[String, Map[String, String]]

  case class PortConfig(portConfigs: RunConfigMap) {
    def get(port: String): Option[Map[String, String]] = portConfigs.get(port)

    /**
     * Returns a new PortConfig: put("p", "r1", "c") on an empty config gives Map("p" -> Map("r1"
     * -> "c")), and reusing a runId overwrites its config.
     */
    def put(port: String, runId: String, runConfig: String): PortConfig = {
      val newConfs = portConfigs.get(port) match {
        case Some(map) =>
          map + (runId -> runConfig)
        case None =>
          Map(runId -> runConfig)
      }
      PortConfig(portConfigs + (port -> newConfs))
    }
  }

  object PortConfig {
    /**
     * Play JSON format derived from the case class, for reading and writing PortConfig as a JSON
     * object.
     */
    implicit val format: OFormat[PortConfig] = Json.format[PortConfig]
  }

  val sessionRunConfigStore: TrieMap[SparkSession, PortConfig] = TrieMap()

  def getConfigForSparkSession(spark: SparkSession): Option[PortConfig] = {
    sessionRunConfigStore.get(spark)
  }

  def addRunIdConf(spark: SparkSession, port: String, runId: String, runConfig: String): Unit = {
    // A session with no entry starts from an empty PortConfig; the updated copy then replaces the
    // stored one.
    val config = sessionRunConfigStore.get(spark) match {
      case Some(pc) => pc
      case None => PortConfig(Map())
    }
    sessionRunConfigStore.put(spark, config.put(port, runId, runConfig))
  }

  def getRunIdConf(spark: SparkSession, port: String, runIdOpt: Option[String]): Option[String] = {
    // Gives None when the session, the port or the run id is missing, or when runIdOpt is None.
    sessionRunConfigStore.get(spark).flatMap(pc => pc.get(port)).flatMap{pc =>
      runIdOpt.flatMap { runId =>
        pc.get(runId)
      }
    }
  }
}
