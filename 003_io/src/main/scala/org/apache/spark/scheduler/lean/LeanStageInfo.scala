package org.apache.spark.scheduler.lean

// lean replacement for StageInfo keeping only the fields in use
case class LeanStageInfo(numTasks: Int)
