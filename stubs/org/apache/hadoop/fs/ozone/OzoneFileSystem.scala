// Stand-in for Apache Ozone's Hadoop file system (o3fs://bucket.volume/path), which no package
// served here provides: it keeps the objects of every bucket as files under a local root, the
// directory named by the system property ozone.standin.root (default: the temp dir's "o3fs").
package org.apache.hadoop.fs.ozone

import java.io.File
import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, FileSystem, Path, RawLocalFileSystem}

class OzoneFileSystem extends RawLocalFileSystem {
  private var uri: URI = _

  override def initialize(name: URI, conf: Configuration): Unit = {
    super.initialize(name, conf)
    uri = new URI(name.getScheme, name.getAuthority, "/", null, null)
  }

  // The parent's constructor asks for the URI before initialize sets it.
  override def getUri: URI = if (uri == null) URI.create("o3fs:///") else uri

  override def getScheme: String = "o3fs"

  /** o3fs://bucket.volume/a/b is ROOT/bucket.volume/a/b. */
  override def pathToFile(path: Path): File = {
    val root = System.getProperty("ozone.standin.root", new File(System.getProperty("java.io.tmpdir"), "o3fs").getPath)
    new File(new File(root, String.valueOf(uri.getAuthority)), makeQualified(path).toUri.getPath)
  }

  /** The local statuses, named by their o3fs paths. */
  override def listStatus(path: Path): Array[FileStatus] = {
    val file = pathToFile(path)
    FileSystem.getLocal(getConf).listStatus(new Path(file.toURI)).map { s =>
      val name = if (file.isDirectory) new Path(path, s.getPath.getName) else path
      new FileStatus(s.getLen, s.isDirectory, s.getReplication, s.getBlockSize, s.getModificationTime,
        s.getAccessTime, s.getPermission, s.getOwner, s.getGroup, makeQualified(name))
    }
  }
}
