/*
 * Wraps a Vault client so that secret reads, lists and writes go through ProphecyLogical, which
 * builds a KV-v2 client from the shared VaultConfig, runs the operation, and reruns it on a KV-v1
 * client when the status is not 200. ProphecyVault passes mounts, auth and debug straight to the
 * wrapped Vault. Each logical call changes the shared VaultConfig's engine version and prefix
 * depth before building a client, so the config is left in whatever state the last call set.
 */
package com.bettercloud.vault.api

import com.bettercloud.vault.api.Auth
import com.bettercloud.vault.api.Logical
import com.bettercloud.vault.api.Debug
import com.bettercloud.vault.response.LogicalResponse
import com.bettercloud.vault.{Vault, VaultConfig}
import com.typesafe.scalalogging.LazyLogging

package object mounts {
  /*
   *
   * A vault instance whose logical API reads, lists and writes secrets
   * by trying the KV-v2 engine first and falling back to KV-v1
   * when the KV-v2 request does not succeed.
   *
   */
  case class ProphecyVault(
    vault:       Vault,
    vaultConfig: VaultConfig
  ) {

    def mounts: Mounts                             = vault.mounts()
    /**
     * A new ProphecyLogical is made on every access, each one sharing this same vaultConfig
     * instance.
     */
    def logical: ProphecyLogical                   = new ProphecyLogical(vaultConfig)
    def auth: Auth                                 = vault.auth()
    def debug: Debug                               = vault.debug()
    def enterpriseMounts: EnterpriseMounts         = new EnterpriseMounts(vaultConfig)

    /**
     * Only the wrapped vault is replaced with its retrying copy; vaultConfig is carried over
     * unchanged, and logical and enterpriseMounts are built from it.
     */
    def withRetries(maxRetries: Int, retryIntervalMilliseconds: Int): ProphecyVault =
      this.copy(vault = vault.withRetries(maxRetries, retryIntervalMilliseconds))
  }

  class ProphecyLogical(vaultConfig: VaultConfig) extends LazyLogging {

    /**
     * Sets the engine version and prefix depth on the shared config and then builds from it, so
     * the two setters must run before build() to take effect.
     */
    private def logicalKV(version: Int, prefixDepth: Int) = {
      vaultConfig.engineVersion(version)
      vaultConfig.prefixPathDepth(prefixDepth)
      new Logical(vaultConfig.build())
    }

    private def withFallback(
      opName:      String,
      path:        String,
      prefixDepth: Int
    )(
      operation: (Logical, String) => LogicalResponse
    ) = {
      val kv2         = logicalKV(2, prefixDepth)
      val responseKv2 = operation(kv2, path)
      // Any status other than 200, such as 404 or 204, sends the operation to KV-v1. Only the
      // status code is checked here.
      if (responseKv2.getRestResponse.getStatus == 200) {
        logger.info(s"$opName KV-v2 succeeded [$path]")
        responseKv2
      } else {
        logger.info(
          s"$opName KV-v2 returned ${responseKv2.getRestResponse.getStatus} [$path] [prefixDepth - ${vaultConfig.getPrefixPathDepth}] – falling back to KV-v1"
        )
        val kv1         = logicalKV(1, prefixDepth)
        val responseKv1 = operation(kv1, path)
        logger.info(s"$opName KV-v1 returned ${responseKv1.getRestResponse.getStatus} [$path]")
        // The KV-v1 response is returned whatever its status; no further fallback follows.
        responseKv1
      }
    }

    /**
     * prefixDepth defaults to 1 for list, read and write.
     */
    def list(path: String, prefixDepth: Int = 1): LogicalResponse =
      withFallback("LIST", path, prefixDepth)(_.list(_))

    def read(path: String, prefixDepth: Int = 1): LogicalResponse =
      withFallback("READ", path, prefixDepth)(_.read(_))

    def write(path: String, secrets: java.util.Map[String, Object], prefixDepth: Int = 1): LogicalResponse =
      withFallback("WRITE", path, prefixDepth)(_.write(_, secrets))
  }
}
