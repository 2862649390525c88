package io.prophecy.libs

import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.Authority
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.{BaseUser, WritePermission}
import org.junit.runner.RunWith
import org.scalatest.funsuite.AnyFunSuite
import org.scalatestplus.junit.JUnitRunner

import java.nio.file.Files
import scala.collection.JavaConverters._

@RunWith(classOf[JUnitRunner])
class FTPHelpersTest extends AnyFunSuite {

  test("ftpTo uploads a local file to the FTP server on 127.0.0.1:21 with the same bytes") {
    val home = Files.createTempDirectory("ftp-home")
    val users = new PropertiesUserManagerFactory().createUserManager()
    val user = new BaseUser()
    user.setName("alice"); user.setPassword("secret"); user.setHomeDirectory(home.toString)
    user.setAuthorities(List[Authority](new WritePermission()).asJava)
    users.save(user)
    val listener = new ListenerFactory()
    listener.setServerAddress("127.0.0.1"); listener.setPort(21)
    val factory = new FtpServerFactory()
    factory.addListener("default", listener.createListener()); factory.setUserManager(users)
    val server = factory.createServer()
    server.start()
    try {
      val src = Files.createTempFile("ftp-src", ".txt")
      Files.write(src, "id,name\n1,a\n2,b\n".getBytes("UTF-8"))
      val (success, retry, file, log) =
        FTPHelpers.ftpTo("127.0.0.1", "alice", "secret", src.toString, "out.txt", false, 0, 0, "-passive", "")
      assert(success && !retry && file == src.toString && log.contains("STOR out.txt"))
      assert(Files.readAllBytes(home.resolve("out.txt")).sameElements(Files.readAllBytes(src)))
    } finally server.stop()
  }
}
