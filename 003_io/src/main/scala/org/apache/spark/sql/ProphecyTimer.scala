/*
 * Keeps named wall-clock timers in a process-wide registry, each with named stage timers, and logs
 * their elapsed times through SLF4J. Callers start a timer by name, start and end stages on it by
 * key, then end it and print it. Calls naming an unregistered timer log an error and otherwise do
 * nothing. Ending a timer records its own end time and closes every still-open stage at that same
 * moment.
 */
package org.apache.spark.sql

import org.slf4j.{Logger, LoggerFactory}

object ProphecyTimer extends Serializable {
  private lazy val LOGGER: Logger = LoggerFactory.getLogger("TimerLogger")

  import scala.collection.parallel.mutable.ParHashMap
  private val timers: ParHashMap[String, ProphecyTimer] = ParHashMap()

  def startTimer(name: String): Unit = {
    LOGGER.info(s"Starting Timer: $name")
    val t: ProphecyTimer = new ProphecyTimer(name, LoggerFactory.getLogger(s"TimerLogger-$name"))
    // Starting a name that already exists replaces the earlier timer and discards its stages.
    timers(name) = t
  }

  /**
   * Looks up the named timer and applies f to it; if the name is absent, it logs an error and
   * returns errF applied to a new exception, so each caller picks its own fallback.
   */
  private def applyFunction[T](name: String, task: String, f: ProphecyTimer => T, errF: Throwable => T): T = {
    LOGGER.info(s"Timers ${name}:${task}")
    timers.get(name) match{
      case Some(value) =>
        f(value)
      case None =>
        val msg = s"Unable to Find Timer with Name: $name"
        LOGGER.error(msg)
        errF(new Exception(msg))
    }
  }

  def endAllTimers(): Unit = {
    timers.foreach(f => f._2.endAllTimers())
  }

  def endTimer(name: String): Unit = {
    applyFunction[Unit](name, "endTimer", f=>f.endAllTimers(), err => {})
  }

  def startIndTimer(name: String, key: String): Unit = {
    LOGGER.info(s"Individual Timer: $name:$key")
    applyFunction[Unit](name, "startIndTimer", f=>f.startIndTimer(key), err=>{})
  }

  def endIndTimer(name: String, key: String): Unit ={
    applyFunction[Unit](name, "endIndTimer", f=>f.endIndTimer(key), err=>{})
  }

  def printTimerInformation(name: String): Unit = {
    LOGGER.info(s"Call Recieved: $name")
    applyFunction[Unit](name, "print", f=>f.print(), err=>{})
  }

  def printAllTimers(): Unit = {
    timers foreach {l =>
      LOGGER.info(s"Timer: ${l._1}")
      l._2.print()
    }
  }
}

private class ProphecyTimer(name: String, LOGGER: Logger) extends Serializable {
  private val startTime = System.currentTimeMillis()
  private var endTime: Option[Long] = None

  /**
   * Records keys in start order, since the hash map keeps none; a key started twice appears twice
   * here, and both entries print its latest timing.
   */
  private val insertOrder: scala.collection.mutable.MutableList[String] = scala.collection.mutable.MutableList()
  private val times : scala.collection.parallel.mutable.ParHashMap[String, ProphecyIndividualTimer] = scala.collection.parallel.mutable.ParHashMap()

  def print(): Unit = {
    // A timer that has not ended reports time up to now; for example, started at 1000 and printed
    // at 1500, it shows 500.
    LOGGER info s"Timer: $name created at $startTime and took: ${endTime.getOrElse(System.currentTimeMillis()) - startTime}"
    this.insertOrder foreach  {v =>
      val i = this.times.get(v)
      i match {
        case Some(i) =>
          i.endTime match {
            case Some(value) =>
              LOGGER info s"Stage: $name:$v started at ${i.startTime} and took: ${value - i.startTime}"
            case None =>
              val s = System.currentTimeMillis()
              LOGGER info s"Stage: $name:$v started at ${i.startTime} and took: ${s - i.startTime}"
          }
        case None =>
      }

    }
  }
  private var complete = false
  def endAllTimers(): Unit = {
    if(!complete){
      synchronized{
        // The flag is checked again inside the lock so only one caller records the end time; later
        // calls leave it unchanged.
        if(!complete){
          val endTime = System.currentTimeMillis()
          this.endTime = Some(endTime)
          // Builds the replacement entries first and writes them back afterwards, so open stages
          // take the timer's end time and stages already ended keep theirs.
          val ts = this.times map{ i =>
            val v = i._1
            val it = i._2
            it.endTime match {
              case Some(value) => (v, it)
              case None => (v, it.copy(endTime =  Some(endTime)))
            }
          }
          ts foreach (l => {
            val (v, i) = l
            this.times.update(v, i)
          })
          complete = true
        }
      }
    }
  }

  def startIndTimer(key: String): Unit = {
    this.insertOrder += key
    this.times(key) = new ProphecyIndividualTimer(System.currentTimeMillis(), None)
  }

  def endIndTimer(key: String): Unit ={
    val endTime = System.currentTimeMillis()
    val t: Option[ProphecyIndividualTimer] = this.times.get(key)
    t match {
      case Some(value) =>
        value.endTime match {
          case Some(value) => ()
          // A stage that has already ended keeps its first end time, so repeated end calls are
          // ignored.
          case None => this.times(key) = value.copy(endTime =  Some(endTime))
        }
      case None =>
        LOGGER error s"Timer with Key: $name:$key Not Initialized"
    }
  }
}
