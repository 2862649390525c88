package org.apache.spark.scheduler.lean

// lean replacement for StageInfo keeping only the fields in use
case class LeanStageInfo(numTasks: Int)

// lean replacement for TaskInfo: no field of it is in use
class LeanTaskInfo extends Serializable
