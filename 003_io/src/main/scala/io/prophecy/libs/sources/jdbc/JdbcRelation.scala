/*
 * Wraps a given SQLContext and schema as a Spark BaseRelation and returns each unchanged from its
 * override.
 */
package io.prophecy.libs.sources.jdbc

import org.apache.spark.sql.sources._
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.types._

class JdbcRelation(_sqlContext: SQLContext, _schema: StructType) extends BaseRelation {
  override def sqlContext: SQLContext = _sqlContext
  override def schema:     StructType = _schema
}
