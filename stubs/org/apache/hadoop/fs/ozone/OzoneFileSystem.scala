// Stand-in for Apache Ozone's Hadoop file system (o3fs://bucket.volume/path), which no package
// served here provides: it keeps the objects of every bucket as files under a local root, the
// directory named by the system property ozone.standin.root (default: the temp dir's "o3fs").
package org.apache.hadoop.fs.ozone

import java.io.File
import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{Path, RawLocalFileSystem}

class OzoneFileSystem extends RawLocalFileSystem {
  private var uri: URI = _

  override def initialize(name: URI, conf: Configuration): Unit = {
    super.initialize(name, conf)
    uri = new URI(name.getScheme, name.getAuthority, "/", null, null)
  }

  override def getUri: URI = uri

  override def getScheme: String = "o3fs"

  /** o3fs://bucket.volume/a/b is ROOT/bucket.volume/a/b. */
  override def pathToFile(path: Path): File = {
    val root = System.getProperty("ozone.standin.root", new File(System.getProperty("java.io.tmpdir"), "o3fs").getPath)
    new File(new File(root, uri.getAuthority), makeQualified(path).toUri.getPath)
  }
}
