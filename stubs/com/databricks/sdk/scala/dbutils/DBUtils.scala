// Stand-in for the vendor SDK's dbutils (com.databricks.sdk.scala.dbutils), a host runtime API that is
// not served for Scala 2.12: secrets.get(scope, key) reads the JVM system property
// dbutils.secrets.SCOPE.KEY and fails as the host does when the secret does not exist.
package com.databricks.sdk.scala.dbutils

trait DBUtils {
  def secrets: SecretsUtil
}

trait SecretsUtil {
  def get(scope: String, key: String): String
}

object DBUtils {
  def getDBUtils(): DBUtils = new DBUtils {
    val secrets: SecretsUtil = (scope: String, key: String) =>
      Option(System.getProperty(s"dbutils.secrets.$scope.$key")).getOrElse(
        throw new IllegalArgumentException(s"Secret does not exist with scope: $scope and key: $key")
      )
  }
}
