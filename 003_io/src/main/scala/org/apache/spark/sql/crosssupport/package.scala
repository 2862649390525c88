package org.apache.spark.sql

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.internal.{ ReadOnlySQLConf, SQLConf }

package object crosssupport {

  /**
    * Enables untyped Scala UDFs, unless the current SQL conf is read-only.
    */
  def allowLegacyUntypedUDF(): Unit = {
    val conf = SQLConf.get
    conf match {
      case rosc: ReadOnlySQLConf =>
      // a read-only conf cannot be modified, so it is left as it is
      case _ => conf.setConfString("spark.sql.legacy.allowUntypedScalaUDF", "true")
    }
  }

  /**
    * Adds deserialization of internal rows to an ExpressionEncoder[Row].
    */
  implicit class ExpressionEncoderWithDeserializeSupport(encoder: ExpressionEncoder[Row])
      extends Serializable {
    /**
     * Built on first use and reused by this wrapper instance.
     */
    lazy val deserializer: ExpressionEncoder.Deserializer[Row] =
      encoder.createDeserializer()
    def deserializeRow(r: InternalRow): Row = deserializer.apply(r)
  }

  /**
    * Compares two plans by their string form, ignoring expression ids.
    */
  def isSubNode(node: LogicalPlan, subNode: LogicalPlan): Boolean = {
    // Drops expression ids such as the #12 in a#12, so plans differing only in ids compare equal;
    // the whole strings must still match.
    def clean(str: String) = str.replaceAll("#([0-9]+)", "")
    clean(node.toString) == clean(subNode.toString)
  }

}
