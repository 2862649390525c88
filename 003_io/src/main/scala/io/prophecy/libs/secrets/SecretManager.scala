/*
 * Resolves a secret value from environment variables, Databricks secret scopes or a HashiCorp
 * Vault, and exposes Vault health, listing, overwrite, append and delete calls. The four-argument
 * get chooses a source from the provider and its connection details. Environment lookups go to the
 * one-argument get, Databricks lookups to dbutils, and HashiCorp reads to VaultUtils. Other Vault
 * operations pass their arguments straight to VaultUtils.
 */
package io.prophecy.libs.secrets

import com.bettercloud.vault.response.{HealthResponse, LogicalResponse}
import com.databricks.dbutils_v1.DBUtilsHolder.dbutils
import com.typesafe.scalalogging.LazyLogging
import io.prophecy.libs.VaultUtils
import org.apache.spark.annotation.Py4JWhitelist
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}
import org.apache.spark.sql.ProphecyDebugger.listEnv

object SecretManager extends LazyLogging {

  @Py4JWhitelist
  def get(key: String): String =
    // Option turns the null from getenv into None, so an unset variable throws instead of
    // returning null; an empty value is still returned.
    Option(System.getenv(key)) match {
      case Some(value) => value
      case None =>
        throw new RuntimeException(s"Environment variable `$key` is not defined")
    }

  @Py4JWhitelist
  def get(scope: String,
          key: String,
          provider: SecretsProvider,
          providerConnectionDetails: Option[SecretsProviderConnectionDetails] = None
         ): String =
    (provider, providerConnectionDetails) match {

      case (SecretsProvider.Databricks, _) =>
        getDatabricksSecret(scope, key)

      // Only HashiCorpConnectionDetails match here; HashiCorp with another details type falls
      // through to the last case.
      case (SecretsProvider.HashiCorp, Some(connectionDetails: HashiCorpConnectionDetails)) =>
        getHashiCorpSecret(scope, key, connectionDetails)

      case (SecretsProvider.HashiCorp, None) =>
        getHashiCorpSecret(scope, key, HashiCorpConnectionDetails.empty())

      // Connection details and scope are ignored; only key is looked up in the environment.
      case (SecretsProvider.Environment, _) =>
        get(key)

      case _ =>
        // getClass is called on the Option itself, so the message names Some or None rather than
        // the details type.
        val message = s"Secrets operations for provider `$provider` and connection ${providerConnectionDetails.getClass.getSimpleName} not supported yet"
        throw new RuntimeException(message)
    }

  def health(connection: HashiCorpConnectionDetails): HealthResponse =
    VaultUtils.health(connection) match {
      // A non-fatal Vault failure is rethrown wrapped in a RuntimeException.
      case Failure(NonFatal(e)) => throw new RuntimeException(e)
      case Success(value) => value
    }

  def listHashiCorpSecrets(connection: HashiCorpConnectionDetails): Map[String, List[String]] =
    VaultUtils.listSecrets(connection)

  def listEnvVariables = listEnv

  def overwriteHashiCorpSecret(path: String,
                               key: String,
                               value: String,
                               connection: HashiCorpConnectionDetails
                              ): LogicalResponse =
    VaultUtils.overwriteSecret(path, key, value, connection)

  def appendHashiCorpSecret(path: String,
                            key: String,
                            value: String,
                            connection: HashiCorpConnectionDetails
                           ): LogicalResponse =
    VaultUtils.appendSecret(path, key, value, connection)

  def deleteHashiCorpSecret(
                             path: String,
                             key: String,
                             connection: HashiCorpConnectionDetails
                           ): LogicalResponse =
    VaultUtils.deleteSecret(path, key, connection)

  private def getHashiCorpSecret(path: String, key: String, connectionDetails: HashiCorpConnectionDetails) =
    // The scope argument arrives here as the Vault path. Success(None) means no value at that path
    // and key, and it becomes an error naming the vault address. A Failure rethrows the original
    // exception unwrapped.
    Try(VaultUtils.getSecret(path, key, connectionDetails)) match {
      case Success(value) =>
        value match {
          case Some(value) =>
            value
          case None =>
            throw new RuntimeException(
              s"No secret present at path `$path` and key `$key` for vault `${connectionDetails.address}`"
            )
        }
      case Failure(exception) =>
        throw exception
    }

  private def getDatabricksSecret(scope: String, key: String): String =
    // Scope and key go unchanged to the Databricks secrets utility.
    dbutils.secrets.get(scope, key)

}
