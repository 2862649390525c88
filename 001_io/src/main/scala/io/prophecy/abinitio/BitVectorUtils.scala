/*
 * Keeps sets of non-negative integer indices as serialized RoaringBitmap byte arrays. Every
 * operation deserializes its inputs, combines them in memory, and serializes the result again, so
 * callers only ever handle bytes.
 */
package io.prophecy.abinitio

import org.roaringbitmap.RoaringBitmap
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.io.DataOutputStream

object BitVectorUtils {

  private def serialize(rb: RoaringBitmap): Array[Byte] = {
    val bos = new ByteArrayOutputStream()
    val dos = new DataOutputStream(bos)
    rb.serialize(dos)
    bos.toByteArray()
  }

  private def deserialize(ba: Array[Byte]): RoaringBitmap = {
    val bb = ByteBuffer.wrap(ba)
    val rr = new RoaringBitmap()
    rr.deserialize(bb)
    rr
  }

  def fromIndexVector(idx: Array[Int]): Array[Byte] = {
    // Duplicate indices collapse into one entry: [3, 1, 3] becomes the set {1, 3}.
    val rr = RoaringBitmap.bitmapOf(idx: _*)
    serialize(rr)
  }

  def or(op1: Array[Byte], op2: Array[Byte]): Array[Byte] = {
    val rr1 = deserialize(op1)
    val rr2 = deserialize(op2)
    // The first operand is changed in place and then serialized as the result.
    rr1.or(rr2)
    serialize(rr1)
  }

  def and(op1: Array[Byte], op2: Array[Byte]): Array[Byte] = {
    val rr1 = deserialize(op1)
    val rr2 = deserialize(op2)
    rr1.and(rr2)
    serialize(rr1)
  }

  def difference(op1: Array[Byte], op2: Array[Byte]*): Array[Byte] = {
    val rr1 = deserialize(op1)
    // All subtrahends are first merged into one union. If none are given, op1 comes back with
    // nothing removed.
    val rr2 = op2
      .foldLeft(new RoaringBitmap()) { (rr, op) =>
        rr.or(deserialize(op))
        rr
      }
    rr1.andNot(rr2)
    serialize(rr1)

  }

  def vector_or(op: Array[Array[Byte]]): Array[Byte] = {
    // An empty input array yields the same bytes as allZeros.
    val result = op.foldLeft(new RoaringBitmap()) { (rr, o) =>
      rr.or(deserialize(o))
      rr
    }
    serialize(result)
  }

  def allZeros(): Array[Byte] = {
    serialize(new RoaringBitmap())
  }

  def countOneBits(op: Array[Byte]): Int = {
    val rr = deserialize(op)
    rr.getCardinality()
  }

  def indices(op: Array[Byte]): Array[Int] = {
    val rr = deserialize(op)
    // Indices come back in ascending order, so {3, 1} gives [1, 3].
    rr.toArray()
  }
}
