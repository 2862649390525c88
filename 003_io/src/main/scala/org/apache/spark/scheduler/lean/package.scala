/*
 * Implicit conversions turn Spark's TaskInfo and StageInfo into the lean types, copying only the
 * stage's task count.
 */
package org.apache.spark.scheduler

import scala.language.implicitConversions

package object lean {
  implicit def leanTaskInfo(taskInfo: TaskInfo) = new LeanTaskInfo()

  implicit def leanStageInfo(stageInfo: StageInfo) = LeanStageInfo(stageInfo.numTasks)
}
