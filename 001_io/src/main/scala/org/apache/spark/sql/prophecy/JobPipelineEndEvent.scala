/*
 * Wraps a PipelineStatus as a SparkListenerEvent, so it can be posted to Spark listeners.
 */
package org.apache.spark.sql.prophecy

import org.apache.spark.scheduler.SparkListenerEvent
import org.apache.spark.sql.event.PipelineStatus

case class JobPipelineEndEvent(status: PipelineStatus) extends SparkListenerEvent
