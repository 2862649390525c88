package io.prophecy.libs.utils.sftp

import org.apache.hadoop.fs.Path

/**
 * Options of an SFTP copy: the remote source (a path, or a glob when sourceIsGlob), the target
 * folder in a Hadoop file system with a temporary folder for the chunks, and the connection with
 * its credentials, given as text (credType "userPwd") or as names of secrets in credentialScope
 * (credType "databricksSecrets"), with text as fallback.
 */
case class FTPProperties(
  sourcePath:                  String,
  tgtPath:                     String,
  dfsTempPath:                 String,
  host:                        String,
  port:                        Int = 22,
  credType:                    String = "userPwd",
  sourceIsGlob:                Boolean = false,
  enableSplitTransfers:        Option[Boolean] = None,
  chunkSize:                   Option[Long] = None,
  uploadFilePrefix:            String = "",
  credentialScope:             Option[String] = None,
  usernameSecretName:          Option[String] = None,
  textUsername:                Option[String] = None,
  passwordSecretName:          Option[String] = None,
  textPassword:                Option[String] = None,
  keyFilePath:                 Option[String] = None,
  keyFilePassphraseSecretName: Option[String] = None,
  keyFilePassphrase:           Option[String] = None
) {
  def hdfsTargetPath: Path = new Path(tgtPath)
}
