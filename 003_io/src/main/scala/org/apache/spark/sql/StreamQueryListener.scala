/*
 * Stops one streaming query after maxEmptyTicks empty triggers in a row, and logs its lifecycle.
 * Each handler ignores events from other query ids. A batch with rows resets the empty streak and
 * adds to the total, while zero-row progress and idle events extend the streak. On termination,
 * the listener logs the total and unregisters itself.
 */
package org.apache.spark.sql

import java.util.UUID

import com.typesafe.scalalogging.LazyLogging
import io.prophecy.libs.StreamingTarget
import org.apache.spark.sql.streaming.StreamingQueryListener
import org.apache.spark.sql.streaming.StreamingQueryListener.{QueryIdleEvent, QueryProgressEvent, QueryStartedEvent, QueryTerminatedEvent}

case class StreamQueryListener(query: StreamingTarget, maxEmptyTicks: Int = 3)
  extends StreamingQueryListener
    with LazyLogging {

  private val queryId: UUID = query.id
  /**
   * Counts the current run of empty triggers, and any nonzero batch resets it to 0. With the
   * default of 3, three empty ticks in a row stop the query.
   */
  private var currentEmptyCount = 0
  private var totalCount: Long = 0

  override def onQueryStarted(event: QueryStartedEvent): Unit =
    if (event.id == queryId)
      logger.info(s"Query started. (id = $queryId)")

  override def onQueryProgress(event: QueryProgressEvent): Unit =
    if (event.progress.id == queryId) {
      logger.info(
        s"Query progress. (id = $queryId)\n\tNumber of input rows = ${event.progress.numInputRows}, currentEmptyCount = $currentEmptyCount (total count = ${totalCount + event.progress.numInputRows})"
      )
      event.progress.numInputRows match {
        case 0 =>
          currentEmptyCount += 1
          checkCounterLimit()
        case x =>
          currentEmptyCount = 0
          totalCount += x
      }
    }

  // Spark 3.5 reports a trigger without new data as an idle event instead of a zero-row progress.
  override def onQueryIdle(event: QueryIdleEvent): Unit =
    if (event.id == queryId) {
      currentEmptyCount += 1
      checkCounterLimit()
    }

  private def checkCounterLimit(): Unit = {
    if (currentEmptyCount >= maxEmptyTicks) {
      logger.info(s"Query will be STOPPED! (id = $queryId)")
      query.stop()
    }
  }

  override def onQueryTerminated(event: QueryTerminatedEvent): Unit =
    if (event.id == queryId) {
      logger.info(
        s"Query terminated. (id = $queryId)\n\tTotal rows processed= $totalCount"
      )
      // Unregistering keeps the finished listener from handling further session events.
      query.sparkSession.streams.removeListener(this)
    }
}
