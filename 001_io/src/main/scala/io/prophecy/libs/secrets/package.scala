/*
 * Defines the JSON vocabulary for secrets access: connection details for a secrets store, which
 * provider to use, and which operation to perform. Play JSON formats and enumeratum enums let
 * these values round-trip as JSON, with enums read and written by entry name.
 */
package io.prophecy.libs

import enumeratum.EnumEntry.Lowercase
import enumeratum.{PlayJsonEnum, Enum, EnumEntry}
import play.api.libs.json.{Json, OFormat}
import scala.collection.immutable.IndexedSeq

package object secrets {

  sealed trait SecretsProviderConnectionDetails

  object SecretsProviderConnectionDetails {
    /**
     * The macro format for a sealed trait dispatches to each subtype's format, so it needs the
     * implicit in HashiCorpConnectionDetails' companion.
     */
    implicit val format: OFormat[SecretsProviderConnectionDetails] = Json.format[SecretsProviderConnectionDetails]
  }

  /**
   * Every field is optional, so the macro format leaves out None fields on write and accepts
   * missing keys on read.
   */
  final case class HashiCorpConnectionDetails(address: Option[String],
                                              token: Option[String],
                                              namespace: Option[String],
                                              allowedSecretPaths: Option[List[String]]) extends SecretsProviderConnectionDetails

  object HashiCorpConnectionDetails {
    implicit val format: OFormat[HashiCorpConnectionDetails] = Json.format[HashiCorpConnectionDetails]
    // All settings left empty so that they are taken from the environment
    def environmentDriven = HashiCorpConnectionDetails(None, None, None, None)
  }

  sealed trait SecretsProvider extends EnumEntry
  object SecretsProvider extends Enum[SecretsProvider] with PlayJsonEnum[SecretsProvider] {
    /**
     * Listed by hand, so a new case object must also be added here or withName will not find it.
     */
    val values: IndexedSeq[SecretsProvider] = IndexedSeq(HashiCorp, Databricks, Environment)
    case object HashiCorp extends SecretsProvider
    case object Databricks extends SecretsProvider
    case object Environment extends SecretsProvider
  }

  sealed trait CrudOperation extends Lowercase
  object CrudOperation extends Enum[CrudOperation] with PlayJsonEnum[CrudOperation] {
    /**
     * Lowercase makes JSON names like listsecrets and upsert.
     */
    val values: IndexedSeq[CrudOperation] = IndexedSeq(Create, Read, Update, Upsert, Delete, ListSecrets, ListScopes, Health)
    case object Create extends CrudOperation
    case object Read extends CrudOperation
    case object Update extends CrudOperation
    case object Upsert extends CrudOperation
    case object Delete extends CrudOperation
    case object ListSecrets extends CrudOperation
    case object ListScopes extends CrudOperation
    case object Health extends CrudOperation
  }

}
