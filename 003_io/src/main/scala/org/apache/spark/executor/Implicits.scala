/*
 * Adds merge methods to Spark's task metrics types so one metrics object can absorb another in
 * place, summing every counter. The TaskMetrics merge hands the input, output, shuffle read and
 * shuffle write parts to their own wrappers. It then adds the executor timing, result size and GC
 * fields through their setters. The receiver changes and the argument is left as it is, so
 * repeated merges build up totals.
 */
package org.apache.spark.executor

object Implicits {

  implicit class TaskMetricsWrapper(self: TaskMetrics) {
    /**
     * Adds other into self field by field; for example, run times of 120 and 80 leave self at 200.
     * Merging the same object twice counts it twice.
     */
    def merge(other: TaskMetrics): Unit = {
      self.inputMetrics.merge(other.inputMetrics)
      self.outputMetrics.merge(other.outputMetrics)
      self.shuffleReadMetrics.merge(other.shuffleReadMetrics)
      self.shuffleWriteMetrics.merge(other.shuffleWriteMetrics)
      self.setExecutorDeserializeTime(self.executorDeserializeTime + other.executorDeserializeTime)
      self.setExecutorDeserializeCpuTime(self.executorDeserializeCpuTime + other.executorDeserializeCpuTime)
      self.setExecutorRunTime(self.executorRunTime + other.executorRunTime)
      self.setExecutorCpuTime(self.executorCpuTime + other.executorCpuTime)
      self.setResultSize(self.resultSize + other.resultSize)
      self.setResultSerializationTime(self.resultSerializationTime + other.resultSerializationTime)
      self.setJvmGCTime(self.jvmGCTime + other.jvmGCTime)
      self.incMemoryBytesSpilled(other.memoryBytesSpilled)
      self.incDiskBytesSpilled(other.diskBytesSpilled)
      // Peak memory is added, not maxed, so after merging it holds the sum of the peaks of every
      // merged task.
      self.incPeakExecutionMemory(other.peakExecutionMemory)

      // Block status lists are joined in order, self's entries first, and duplicate block ids are
      // kept.
      self.setUpdatedBlockStatuses(self.updatedBlockStatuses ++ other.updatedBlockStatuses)
    }
  }

  implicit class InputMetricsWrapper(self: InputMetrics) {
    def merge(other: InputMetrics): Unit = {
      self._bytesRead.merge(other._bytesRead)
      self._recordsRead.merge(other._recordsRead)
    }
  }

  implicit class OutputMetricsWrapper(self: OutputMetrics) {
    def merge(other: OutputMetrics): Unit = {
      self._bytesWritten.merge(other._bytesWritten)
      self._recordsWritten.merge(other._recordsWritten)
    }
  }

  implicit class ShuffleReadMetricsWrapper(self: ShuffleReadMetrics) {
    def merge(other: ShuffleReadMetrics): Unit = {
      self._fetchWaitTime.merge(other._fetchWaitTime)
      self._localBlocksFetched.merge(other._localBlocksFetched)
      self._localBytesRead.merge(other._localBytesRead)
      self._recordsRead.merge(other._recordsRead)
      self._remoteBlocksFetched.merge(other._remoteBlocksFetched)
      self._remoteBytesRead.merge(other._remoteBytesRead)
      self._remoteBytesReadToDisk.merge(other._remoteBytesReadToDisk)
    }
  }

  implicit class ShuffleWriteMetricsWrapper(self: ShuffleWriteMetrics) {
    def merge(other: ShuffleWriteMetrics): Unit = {
      self._bytesWritten.merge(other._bytesWritten)
      self._recordsWritten.merge(other._recordsWritten)
      self._writeTime.merge(other._writeTime)
    }
  }
}
