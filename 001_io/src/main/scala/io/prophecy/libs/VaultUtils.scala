/*
 * Builds HashiCorp Vault clients from connection details and uses them to read, write, list and
 * delete key-value secrets. getVaultConfig sets the address, token and namespace, and
 * getVaultClient wraps a retrying Vault in ProphecyVault. Each package-private operation builds a
 * fresh client that way. SecretPathParser splits each path into a full path and a prefix depth,
 * which are passed to every path-aware read, write and list. Listing finds kv mounts or configured
 * allowed paths, walks each one depth-first, then reads every secret found to collect its key
 * names. Append and delete read the whole map at a path, change one key, and write the map back.
 */
package io.prophecy.libs

import com.bettercloud.vault.{Vault, VaultConfig}
import com.bettercloud.vault.api.mounts.{ProphecyLogical, ProphecyVault}
import com.bettercloud.vault.response.{HealthResponse, LogicalResponse, LookupResponse}
import com.typesafe.scalalogging.LazyLogging
import io.prophecy.libs.secrets.HashiCorpConnectionDetails
import org.apache.spark.sql.MetricsCollector.{SparkConfHashiCorpNameSpace, getSparkProperty}
import org.apache.spark.sql.SparkSession

import java.util
import java.util.Collections
import scala.annotation.tailrec
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

object VaultUtils extends LazyLogging {

  def getVaultConfig(
    address:          Option[String] = None,
    token:            Option[String] = None,
    namespace:        Option[String] = None,
    namespaceAgnostic: Boolean = false
  ): VaultConfig = {
    // A var is used because each builder call returns the config to carry forward, and an optional
    // setting is applied only when it is present.
    var vaultConfig = new VaultConfig()

    logger.info(s"Vault config namespaceAgnostic=$namespaceAgnostic")
    logger.info(s"Vault config namespace=$namespace")

    vaultConfig = address match {
      case Some(addr) => vaultConfig.address(addr)
      case None       => vaultConfig
    }

    vaultConfig = token match {
      case Some(tok) => vaultConfig.token(tok)
      case None      => vaultConfig
    }

    // namespaceAgnostic suppresses any namespace, even an explicit one. Otherwise an explicit
    // namespace wins over the Spark property, and with no active Spark session the result is None.
    val configuredNameSpace = if (namespaceAgnostic) {
      None
    } else {
      namespace.orElse(
        SparkSession.getActiveSession.flatMap(getSparkProperty(SparkConfHashiCorpNameSpace, _))
      )
    }

    vaultConfig = configuredNameSpace match {
      case Some(ns) => {
        logger.info(s"Using Vault namespace $ns")
        vaultConfig.nameSpace(ns)
      }
      case None => {
        logger.info("Continuing without Vault namespace")
        vaultConfig
      }
    }

    vaultConfig.build()
  }

  def getVaultClient(connection: HashiCorpConnectionDetails, namespaceAgnostic: Boolean = false): ProphecyVault = {
    val config = getVaultConfig(
      connection.address,
      connection.token,
      connection.namespace,
      namespaceAgnostic
    )

    // withRetries(3, 25) sets three retries 25 milliseconds apart on the underlying Vault. The
    // same config is also kept on the wrapper.
    new ProphecyVault(new Vault(config).withRetries(3, 25), config)
  }

  private[libs] def vaultHealth(connection: HashiCorpConnectionDetails): HealthResponse = {
    // The client is built namespace-agnostic, so the health check runs without a namespace even
    // when the connection or the Spark config names one.
    getVaultClient(connection, namespaceAgnostic = true).debug.health()
  }

  private[libs] def tokenHealth(connection: HashiCorpConnectionDetails): LookupResponse = {
    getVaultClient(connection, namespaceAgnostic = true).auth.lookupSelf()
  }

  def getVaultSecret(
    scope:    String,
    key:      String,
    vault:    Option[Vault] = None,
    address:  Option[String] = None,
    token:    Option[String] = None,
    namespace: Option[String] = None,
    allowedPaths: Option[List[String]] = None,
  ): String = {
    vault match {
      // A supplied Vault is used as given and reads the scope without a prefix depth. A missing
      // key comes back as null, because java.util.Map.get returns null.
      case Some(v) => v.logical.read(scope).getData.get(key)
      case None =>
        val vault = getVaultClient(HashiCorpConnectionDetails(address, token, namespace, allowedPaths))
        vault.logical
          .read(scope)
          .getData
          .get(key)
    }
  }

  private[libs] def getSecret(
    path:       String,
    key:        String,
    connection: HashiCorpConnectionDetails
  ): Option[String] = {
    val vault         = getVaultClient(connection)
    val pathInfo      = SecretPathParser.parse(path)

    // A longer retry interval of 100 ms is set for this read. Option turns a missing key's null
    // into None.
    Option(
      vault
        .withRetries(3, 100)
        .logical
        .read(pathInfo.fullPath, pathInfo.prefixPathDepth)
        .getData
        .get(key)
    )
  }

  // Only key-value engines are listed; the enterprise mount listing serves as fallback.
  private def getMounts(
    vault: ProphecyVault
  ): util.Set[String] = {
    // Try catches any failure of the standard mount listing. Because fallback is lazy, the
    // enterprise listing runs only then, and a failure there propagates.
    val res: Try[Set[String]] = Try {
      vault
        .mounts
        .list()
        .getMounts
        .asScala
        .filter {
          case (str, mount) =>
            // String.valueOf turns a missing type into the text "null", which fails the check, so
            // untyped mounts are dropped.
            String
              .valueOf(Option(mount.getType).map(_.value).orNull)
              .contains("kv")
        }
        .keySet
        .toSet
    }
    lazy val fallback: Set[String] = vault
      .enterpriseMounts
      .list()
      .getMounts
      .asScala
      .filter {
        case (str, mountType) =>
          String
            .valueOf(mountType.getType)
            .contains("kv")
      }
      .keySet
      .toSet
    res
      .getOrElse(fallback)
      .asJava
  }

  private[libs] def listSecrets(connection: HashiCorpConnectionDetails): Map[String, List[String]] = {
    val vault: ProphecyVault = getVaultClient(connection)
    // The mounts are sorted so they are walked in a stable order.
    val mounts               = getMounts(vault).asScala.toList.sorted

    val logical: ProphecyLogical = vault.logical

    val subPathsWithSecrets = {
      val allowedPaths = connection.allowedSecretPaths
      // Allowed paths replace the mounts only when they are Some and non-empty, so Some(Nil) still
      // lists every kv mount. One trailing slash is stripped before withSuffix is applied.
      if (allowedPaths.nonEmpty && allowedPaths.get.nonEmpty) allowedPaths.get else mounts
    }.map(_.stripSuffix("/").withSuffix("/"))
      .flatMap(recurseSecretHoldersFromPath(logical, _))
      .flatMap {
        case (basePath, paths) =>
          paths.map { subPath =>
            // basePath ends in a slash, so appending the leaf name gives the secret's full path.
            // toMap keeps the last entry if overlapping allowed paths yield the same full path.
            val fullPath = basePath + subPath
            fullPath -> secretsAtPath(logical, fullPath).asScala.keys.toList
          }
      }
      .toMap

    subPathsWithSecrets
  }

  private[libs] def overwriteSecret(
    path:       String,
    key:        String,
    value:      String,
    connection: HashiCorpConnectionDetails
  ): LogicalResponse = {
    val pathInfo = SecretPathParser.parse(path)
    getVaultClient(connection)
      .logical
      .write(pathInfo.fullPath, Collections.singletonMap(key, value), pathInfo.prefixPathDepth)
  }

  private[libs] def appendSecret(
    path:       String,
    key:        String,
    value:      String,
    connection: HashiCorpConnectionDetails
  ): LogicalResponse = {
    val logicalDB                         = getVaultClient(connection).logical
    val pathInfo                          = SecretPathParser.parse(path)
    // secretsAtPath returns a mutable copy, so put and remove are allowed. Keys already at the
    // path are written back unchanged.
    val secrets: util.Map[String, AnyRef] = secretsAtPath(logicalDB, path)

    secrets.put(key, value)
    logicalDB.write(
      pathInfo.fullPath,
      secrets,
      pathInfo.prefixPathDepth
    )
  }

  private[libs] def deleteSecret(
    path:       String,
    key:        String,
    connection: HashiCorpConnectionDetails
  ): LogicalResponse = {
    val logicalDB                         = getVaultClient(connection).logical
    val pathInfo                          = SecretPathParser.parse(path)
    val secrets: util.Map[String, AnyRef] = secretsAtPath(logicalDB, path)

    // Removing an absent key leaves the map as it was, but it is still written back.
    secrets.remove(key)
    logicalDB.write(
      pathInfo.fullPath,
      secrets,
      pathInfo.prefixPathDepth
    )
  }

  private def secretsAtPath(logicalDB: ProphecyLogical, path: String): util.Map[String, AnyRef] = {
    val pathInfo = SecretPathParser.parse(path)
    // A null response or null data becomes an empty map, so callers always get a fresh mutable
    // map.
    new util.HashMap[String, AnyRef](Option(
      logicalDB
        .read(pathInfo.fullPath, pathInfo.prefixPathDepth)
    ).flatMap(secrets => Option(secrets.getData))
      .getOrElse(Collections.emptyMap()))
  }

  private def listItemsInPath(logicalDB: ProphecyLogical, path: String): List[String] = {
    val pathInfo = SecretPathParser.parse(path)
    // A null listing or null list data gives an empty list, which the walk treats as a secret
    // leaf.
    Option(logicalDB.list(pathInfo.fullPath, pathInfo.prefixPathDepth))
      .flatMap(secrets => Option(secrets.getListData))
      .map(_.asScala.toList)
      .toList
      .flatten
  }

  private def safeListItemsInPath(logicalDB: ProphecyLogical, path: String): Option[List[String]] =
    // A failure is logged and turned into None, so one unreadable path does not abort the whole
    // walk.
    Try(listItemsInPath(logicalDB, path)) match {
      case Failure(exception) =>
        logger.error(s"Couldn't fetch secrets from path $path", exception)
        None
      case Success(value) => Some(value)
    }

  private def recurseSecretHoldersFromPath(logicalDB: ProphecyLogical, initialPath: String): Map[String, List[String]] = {
    @tailrec
    def recursiveLookup(
      pathsToCheck: List[String],
      acc:          Map[String, List[String]]
    ): Map[String, List[String]] = pathsToCheck match {
      // Base case: No more paths to check
      case Nil => acc
      // Recursive case
      case path :: remainingPaths =>
        // An empty listing marks the path itself as a secret. For example, "secret/app/db/" trims
        // to "secret/app/db", whose last slash is at index 10, so splitAt(11) files "db" under
        // "secret/app/".
        val (updatedAcc, newPaths) = safeListItemsInPath(logicalDB, path) match {
          case Some(Nil) =>
            // Empty path, so we add it to the accumulated result
            val trimmed             = path.stripSuffix("/")
            val (parentSlash, leaf) = trimmed.splitAt(trimmed.lastIndexOf('/') + 1)
            (acc + (parentSlash -> (acc.getOrElse(parentSlash, Nil) :+ leaf)), remainingPaths)

          // This case also covers None, a failed listing, which contributes nothing: the path is
          // skipped rather than recorded as a leaf.
          case other =>
            // Process non-empty paths
            other.getOrElse(Nil).foldLeft(acc, remainingPaths) {
              case ((currentAcc, paths), subPath) =>
                // Entries ending in "/" are pushed to the front of the queue, which makes the walk
                // depth-first. Other entries are recorded under the current path, keyed with its
                // trailing slash.
                val fullPath = path.stripSuffix("/") + "/" + subPath
                if (subPath.endsWith("/")) {
                  // If it's a directory, add to paths to check
                  (currentAcc, fullPath :: paths)
                } else {
                  // If it's a file, add to the accumulated result
                  (currentAcc + (path -> (currentAcc.getOrElse(path, Nil) :+ subPath)), paths)
                }
            }
        }

        // The tail call keeps the stack flat however deep the tree goes.
        recursiveLookup(newPaths, updatedAcc)
    }

    recursiveLookup(List(initialPath), Map.empty)
  }

}
