/*
 * A Spark data source whose read paths only wrap a schema in a JdbcRelation, and whose save path
 * writes a DataFrame into a JDBC database. On save it reads the connection options and builds one
 * statement template from the column names and the optional insert and update SQL. Each partition
 * then fills that template with batches of formatted rows. The save path ends by returning a
 * relation built from the data's schema.
 */
package io.prophecy.libs.sources.jdbc

import org.apache.spark.sql.sources.{BaseRelation, CreatableRelationProvider, RelationProvider, SchemaRelationProvider}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, SQLContext, SaveMode}

import java.sql.DriverManager
import scala.collection.mutable.ListBuffer

class DefaultSource
    extends RelationProvider
    with SchemaRelationProvider
    with CreatableRelationProvider {

  override def createRelation(
    sqlContext:             SQLContext,
    parameters:             Map[String, String]
  ): BaseRelation =
    // With no schema given, the relation is built with a null schema.
    createRelation(sqlContext, parameters, null)

  override def createRelation(
    sqlContext:             SQLContext,
    parameters:             Map[String, String],
    schema:                 StructType
  ): BaseRelation = {
    new JdbcRelation(sqlContext, schema)
  }

  override def createRelation(
    sqlContext:             SQLContext,
    mode:                   SaveMode,
    parameters:             Map[String, String],
    data:                   DataFrame
  ): BaseRelation = {

    // Calling get on a missing option throws NoSuchElementException, so driver, url, user and
    // password are required.
    val driver = parameters.get("driver").get
    val url = parameters.get("url").get
    val user = parameters.get("user").get
    val password = parameters.get("password").get
    val insertSQL = parameters.get("insertSQL").getOrElse(null)
    val updateSQL = parameters.get("updateSQL").getOrElse(null)

    // With the default of 10, a partition of 25 rows sends statements of 10, 10 and then the last
    // 5.
    val batchSize = parameters.get("batchSize").getOrElse("10").toInt

    val colList = data.schema.fieldNames
    val mergeStmt = SqlUtils.getMergeStatement(colList, insertSQL, updateSQL)

    // Each partition opens its own connection and flushes rows in batches
    data.rdd.foreachPartition(it => {
      // The driver class is loaded inside the partition because this code runs on executors.
      Class.forName(driver)
      val con = DriverManager.getConnection(url, user, password)
      // Auto-commit is off, so a partition's batches are committed together at the end. If any
      // batch throws, commit is skipped and the finally block still closes the statement and
      // connection.
      con.setAutoCommit(false)
      val stmt = con.createStatement()

      val valuesList: ListBuffer[String] = ListBuffer.empty[String]
      try {
        it.foreach(row => {
          valuesList += SqlUtils.formatRow(row)
          if (valuesList.length >= batchSize) {
            // The merge template is used as a format string, and the joined row values fill its
            // placeholder.
            val sqlStmt: String = mergeStmt.format(valuesList.mkString(", "))
            SqlUtils.executeStmt(stmt, sqlStmt)
            valuesList.clear()
          }
        })
        // This flushes the last rows that did not fill a whole batch.
        if (!valuesList.isEmpty) {
          val sqlStmt: String = mergeStmt.format(valuesList.mkString(", "))
          SqlUtils.executeStmt(stmt, sqlStmt)
          valuesList.clear()
        }
        con.commit()
      } finally {
        stmt.close()
        con.close()
      }
    })

    createRelation(sqlContext, parameters, data.schema)
  }

}
