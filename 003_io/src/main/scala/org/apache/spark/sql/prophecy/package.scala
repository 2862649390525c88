package org.apache.spark.sql

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64
import java.util.zip.{GZIPInputStream, GZIPOutputStream}

import org.apache.spark.util.{AccumulatorV2, StatCounter}

package object prophecy {

  /** Gzips the text and encodes it as Base64, so the result stays plain text. */
  def compress(text: String): String = {
    val bytes = new ByteArrayOutputStream()
    val gzip = new GZIPOutputStream(bytes)
    gzip.write(text.getBytes(UTF_8))
    gzip.close()
    Base64.getEncoder.encodeToString(bytes.toByteArray)
  }

  /** Inverse of compress; fails on text that compress did not make. */
  def decompress(text: String): String = {
    val gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder.decode(text)))
    try new String(gzip.readAllBytes(), UTF_8)
    finally gzip.close()
  }
}

package prophecy {

  /** Count, mean and variance of the values added on every task, merged on the driver. */
  class StatsAccumulator(private var stats: StatCounter = new StatCounter())
      extends AccumulatorV2[Double, StatCounter] {
    override def isZero: Boolean = stats.count == 0
    override def copy(): StatsAccumulator = new StatsAccumulator(stats.copy())
    override def reset(): Unit = stats = new StatCounter()
    override def add(v: Double): Unit = stats.merge(v)
    override def merge(other: AccumulatorV2[Double, StatCounter]): Unit = stats.merge(other.value)
    override def value: StatCounter = stats

    /** NaN while no value was added. */
    def mean: Double = if (stats.count == 0) Double.NaN else stats.mean
    /** Sample variance: NaN below two values. */
    def variance: Double = stats.sampleVariance
    def stdDev: Double = stats.sampleStdev
  }
}
