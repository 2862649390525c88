/*
 * Resolves secrets by scope, key and provider name from Databricks secret scopes, a HashiCorp
 * Vault or environment variables, and reads secret references from config. The ProphecySecrets
 * object exposes the lookups to Python callers through Py4J and hands them to SecretManager, which
 * picks a backend from the provider and any connection details. A SecretValue read from config
 * holds only the reference; the secret is fetched when it is turned into a string. SecretManager
 * also wraps VaultUtils calls for health checks, listing, writing and deleting Vault secrets.
 */
package io.prophecy.libs.secrets

import com.bettercloud.vault.response.{HealthResponse, LogicalResponse}
import com.databricks.sdk.scala.dbutils.DBUtils
import com.typesafe.scalalogging.LazyLogging
import io.prophecy.libs.VaultUtils
import org.apache.spark.annotation.Py4JWhitelist
import org.apache.spark.sql.ProphecyDebugger
import pureconfig.generic.ProductHint
import pureconfig.generic.auto._ // Needed to automatically generate config readers. Don't change even if Intellij says it's unused
import pureconfig.{CamelCase, ConfigFieldMapping, ConfigReader}

import scala.util.{Failure, Success, Try}

object ProphecySecrets extends ProphecySecrets {

  @Py4JWhitelist
  def get(scope: String, key: String, provider: String): String = SecretManager.get(scope, key, provider)

  @Py4JWhitelist
  def get(key: String): String = SecretManager.get(key)

}

trait ProphecySecrets {

  object SecretValueReader {
    /**
     * Keeps config keys in camelCase, matching the field names, instead of the default kebab-case
     * mapping.
     */
    implicit val confHint: ProductHint[SecretValueReader] = ProductHint(ConfigFieldMapping(CamelCase, CamelCase))
  }

  case class SecretValueReader(providerType: Option[String] = Some("Databricks"),
                               secretScope:  Option[String] = None,
                               secretKey:    Option[String] = None
                              )

  object SecretValue {
    implicit val confHint: ProductHint[SecretValue] = ProductHint(ConfigFieldMapping(CamelCase, CamelCase))

    /**
     * Short form: "myScope:myKey" becomes a Databricks reference with scope myScope and key myKey.
     */
    val stringConfigReader: ConfigReader[SecretValue] = ConfigReader[String].map { s =>
      s.split(":") match {
        case Array(scope, key) => SecretValue(Some("Databricks"), Some(scope), Some(key))
      }
    }

    val secretValueProductReader: ConfigReader[SecretValue] = ConfigReader[SecretValueReader].map { s =>
      SecretValue(s.providerType, s.secretScope, s.secretKey)
    }

    /**
     * Tries the string form first; an object-shaped value falls back to the product reader, where
     * a missing providerType defaults to Databricks.
     */
    implicit val secretValueReader: ConfigReader[SecretValue] = ConfigReader.fromCursor(cur => {
      val stringReaderValue = stringConfigReader.from(cur)
      if (stringReaderValue.isRight) {
        stringReaderValue
      } else {
        secretValueProductReader.from(cur)
      }
    })
  }

  case class SecretValue(providerType: Option[String] = Some("Databricks"),
                         secretScope:  Option[String] = None,
                         secretKey:    Option[String] = None
                        ) {
    /**
     * The lookup runs on every call, so string interpolation or logging of a SecretValue fetches
     * and exposes the secret itself. Missing fields are passed as empty strings.
     */
    override def toString: String = ProphecySecrets.get(
      secretScope.getOrElse(""),
      secretKey.getOrElse(""),
      providerType.getOrElse("")
    )
  }

  object SecretManager extends LazyLogging {

    /**
     * An unset variable raises an error naming it, rather than returning null.
     */
    def get(key: String): String = {
      Option(System.getenv(key)) match {
        case Some(value) => value
        case None        => throw new RuntimeException(s"Environment variable `$key` is not defined")
      }
    }

    /**
     * The provider name is matched case-insensitively, and no connection details are passed, so
     * HashiCorp lookups use the environment-driven details.
     */
    def get(scope: String, key: String, provider: String): String = get(
      scope,
      key,
      SecretsProvider.withNameInsensitive(provider),
      None
    )

    def get(scope:                    String,
            key:                      String,
            provider:                 SecretsProvider,
            providerConnectionDetails: Option[SecretsProviderConnectionDetails]
           ): String =
      (provider, providerConnectionDetails) match {
        // Databricks and Environment ignore the connection details. A HashiCorp provider paired
        // with any other kind of details falls through to the error case.
        case (SecretsProvider.Databricks, _) => getDatabricksSecret(scope, key)
        case (SecretsProvider.HashiCorp, Some(hc: HashiCorpConnectionDetails)) => getHashiCorpSecret(scope, key, hc)
        case (SecretsProvider.HashiCorp, None) =>
          getHashiCorpSecret(scope, key, HashiCorpConnectionDetails.environmentDriven)
        // Scope is ignored here; the key is used as the environment variable name.
        case (SecretsProvider.Environment, _) => get(key)
        case others =>
          throw new RuntimeException(
            s"Secrets operations for provider `$provider` and connection ${providerConnectionDetails.getClass.getSimpleName} not supported yet"
          )
      }

    /**
     * Vault health is read first; token health is then checked but only the vault response is
     * returned.
     */
    def health(connection: HashiCorpConnectionDetails): HealthResponse = {
      val healthResponse = VaultUtils.vaultHealth(connection)
      VaultUtils.tokenHealth(connection)
      healthResponse
    }

    def listHashiCorpSecrets(connection: HashiCorpConnectionDetails): Map[String, List[String]] =
      VaultUtils.listSecrets(connection)

    def listEnvVariables: List[String] = {
      ProphecyDebugger.listEnv
    }

    def overwriteHashiCorpSecret(path: String, key: String, value: String, connection: HashiCorpConnectionDetails): LogicalResponse =
      VaultUtils.overwriteSecret(path, key, value, connection)

    def appendHashiCorpSecret(path: String, key: String, value: String, connection: HashiCorpConnectionDetails): LogicalResponse =
      VaultUtils.appendSecret(path, key, value, connection)

    def deleteHashiCorpSecret(path: String, key: String, connection: HashiCorpConnectionDetails): LogicalResponse =
      VaultUtils.deleteSecret(path, key, connection)

    private def getHashiCorpSecret(path: String, key: String, connectionDetails: HashiCorpConnectionDetails): String =
      // An empty result becomes an error naming path and key, and lookup failures are rethrown
      // unchanged.
      Try(VaultUtils.getSecret(path, key, connectionDetails)) match {
        case Success(Some(value)) => value
        case Success(None)        => throw new RuntimeException(s"No secret present at path `$path` and key `$key`")
        case Failure(exception)   => throw exception
      }

    private def getDatabricksSecret(scope: String, key: String): String = {
      // DBUtils is obtained on each call rather than cached.
      val dbutils: DBUtils = DBUtils.getDBUtils()
      dbutils.secrets.get(scope, key)
    }

  }

}
