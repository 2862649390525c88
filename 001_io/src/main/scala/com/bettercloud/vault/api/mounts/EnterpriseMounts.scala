package com.bettercloud.vault.api.mounts

import com.bettercloud.vault.rest.Rest
import com.bettercloud.vault.{VaultConfig, VaultException}
import play.api.libs.json.{JsObject, Json}

import java.nio.charset.StandardCharsets.UTF_8
import scala.collection.JavaConverters._

/**
 * Lists the secrets engines mounted in Vault (sys/mounts, in the configured namespace) keeping each
 * engine's type as Vault names it ("kv", or a type of Vault Enterprise that MountType lacks).
 */
class EnterpriseMounts(config: VaultConfig) {

  class EnterpriseMount(val getType: String)

  class EnterpriseMountResponse(val getMounts: java.util.Map[String, EnterpriseMount])

  def list(): EnterpriseMountResponse = {
    val response = new Rest()
      .url(config.getAddress + "/v1/sys/mounts")
      .header("X-Vault-Token", config.getToken)
      .optionalHeader("X-Vault-Namespace", config.getNameSpace)
      .connectTimeoutSeconds(config.getOpenTimeout)
      .readTimeoutSeconds(config.getReadTimeout)
      .sslVerification(config.getSslConfig.isVerify)
      .sslContext(config.getSslConfig.getSslContext)
      .get()
    if (response.getStatus != 200)
      throw new VaultException(s"Listing mounts failed with status ${response.getStatus}", response.getStatus)
    val mounts = (Json.parse(new String(response.getBody, UTF_8)) \ "data").as[JsObject].fields.collect {
      case (path, mount: JsObject) => path -> new EnterpriseMount((mount \ "type").asOpt[String].orNull)
    }
    new EnterpriseMountResponse(mounts.toMap.asJava)
  }
}
