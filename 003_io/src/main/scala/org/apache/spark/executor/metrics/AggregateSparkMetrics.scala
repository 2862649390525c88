/*
 * Keeps running totals for a set of Spark tasks: counts by task state, summed task duration and
 * merged task metrics. It writes them to JSON keyed by metric group.
 */
package org.apache.spark.executor.metrics

import org.apache.spark.executor.Implicits._
import org.apache.spark.executor.TaskMetrics
import org.apache.spark.scheduler.TaskInfo
import play.api.libs.json._

class AggregateSparkMetrics(val taskMetrics: TaskMetrics = TaskMetrics.empty,
                            var numTasksRunning: Long = 0L,
                            var numTasksSucceeded: Long = 0L,
                            var numTasksFailed: Long = 0L,
                            var numTasksKilled: Long = 0L,
                            var aggregateTaskTime: Long = 0L) {

  def taskStarted(): Unit = {
    numTasksRunning += 1
  }

  /**
   * Expects an earlier taskStarted call, otherwise numTasksRunning can drop below zero. Null
   * metrics are skipped, but duration and status still count. A status other than FAILED, KILLED
   * or SUCCESS changes no outcome counter.
   */
  def taskCompleted(metrics: TaskMetrics, info: TaskInfo): Unit = {
    numTasksRunning -= 1
    aggregateTaskTime += info.duration

    if (metrics != null) {
      taskMetrics.merge(metrics)
    }

    info.status match {
      case "FAILED" => numTasksFailed += 1
      case "KILLED" => numTasksKilled += 1
      case "SUCCESS" => numTasksSucceeded += 1
      case _ =>
    }
  }
}

object AggregateSparkMetrics {
  implicit val writes: Writes[AggregateSparkMetrics] = {
    new Writes[AggregateSparkMetrics] {
      // Builds a map of group name to metric name to extracted value; a repeated metric name
      // within a group keeps only its last value.
      override def writes(aggregateMetrics: AggregateSparkMetrics): JsValue = Json.toJson(
        MetricGroup.Groups.map {
          group: MetricGroup =>
            group.name -> group.metrics.map {
              metric: Metric =>
                metric.format.name -> metric.extract(aggregateMetrics)
            }.toMap
        }.toMap
      )
    }
  }

  val metricsFormat: JsObject = Json.obj(
    "reference" -> "https://spark.apache.org/docs/2.4.0/monitoring.html#executor-task-metrics",
    "metrics" -> Json.toJson(
      MetricGroup.Groups.map {
        group: MetricGroup =>
          group.name -> group.metrics.map(_.format)
      }.toMap
    )
  )
}
