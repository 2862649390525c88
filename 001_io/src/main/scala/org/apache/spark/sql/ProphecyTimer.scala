/*
 * Records a timer's start time and an optional end time.
 */
package org.apache.spark.sql

private case class ProphecyIndividualTimer(startTime: Long, endTime: Option[Long])
