/*
 * Uploads a local file to an FTP server on port 21, retrying when the server reports a transient
 * failure. transferFile connects, logs in, stores the file and records the command exchange.
 * processReply sorts the reply code into transient or permanent failure. retry reruns transferFile
 * while it reports a retryable failure. The result holds the success flag, the retry flag, the
 * source path and the captured command log.
 */
package io.prophecy.libs

import com.typesafe.scalalogging.LazyLogging
import org.apache.commons.net.PrintCommandListener
import org.apache.commons.net.ftp.{FTP, FTPClient, FTPReply}

import java.io.{File, FileInputStream, PrintWriter, StringWriter}
import scala.util.{Failure, Success, Try}

object FTPHelpers extends LazyLogging {

  def ftpTo(remoteHost: String,
            userName: String,
            password: String,
            sourceFile: String,
            destFile: String,
            retryFailures: Boolean,
            retryCount: Int,
            retryPauseSecs: Int,
            mode: String,
            psCmd: String): (Boolean, Boolean, String, String) = {

    // Maps a reply code to (ok, retryable, message): a 4xx transient code is retryable, a 5xx
    // permanent code is not, and any other code counts as ok with an empty message.
    def processReply(replyCode: Int): (Boolean, Boolean, String) = {
      if (FTPReply.isNegativeTransient(replyCode)) {
        (false, true, "transient failure ")
      } else if (FTPReply.isNegativePermanent(replyCode)) {
        (false, false, "permanent failure")

      } else {
        (true, false, "")
      }

    }

    @scala.annotation.tailrec
    def retry[T](retryCounts: Int = 1, retryPauseSecs: Int = 1)(
      fn: Int => (Boolean, Boolean, String, String)
    ): (Boolean, Boolean, String, String) = {
      Try {
        fn(retryCounts)
      } match {
        // A success, or a failure marked non-retryable, is returned at once; only a retryable
        // failure or a thrown exception uses up an attempt.
        case Success(x) if x._1 || !x._2 => x
        // With retryCounts 3 a transfer runs at most three times, pausing retryPauseSecs between
        // runs.
        case r if retryCounts > 1 =>
          Thread.sleep(retryPauseSecs * 1000)
          retry(retryCounts - 1, retryPauseSecs)(fn)
        case r @ Failure(e) => throw e
        // Reached when the last attempt returned a retryable failure instead of throwing.
        case _ => throw new RuntimeException("failed to ftp")
      }

    }

    def transferFile(executionSeqNo: Int) = {
      val ftpClient = new FTPClient
      var loggedContent = ""
      var shouldRetry = false
      var success = true
      val stringWriter = new StringWriter
      val printWriter = new PrintWriter(stringWriter)
      def initConnection(ftpClient: FTPClient) = {
        // Writes every command and reply into printWriter, with the login hidden, so the exchange
        // comes back as loggedContent.
        ftpClient.addProtocolCommandListener(new PrintCommandListener(printWriter, true))

        try {
          val port = 21
          ftpClient.connect(remoteHost, port)
          ftpClient.login(userName, password)
          "ascii".toLowerCase() match {
            case "binary" => ftpClient.setFileType(1)
            case _        => ftpClient.setFileType(FTP.ASCII_FILE_TYPE)
          }

          // passive mode is always used
          if (mode == "-passive" || true)
            ftpClient.enterLocalPassiveMode()

        } catch {
          case e: Throwable =>
            logger.error(e.getMessage, e)
            throw e
        }

      }

      initConnection(ftpClient)
      val input = new FileInputStream(new File(sourceFile))
      try {
        try {
          if (!ftpClient.storeFile(destFile, input)) {
            success = false
            shouldRetry = processReply(ftpClient.getReplyCode)._2
          }
        } catch {
          case e: Throwable =>
            val processedConnReply: (Boolean, Boolean, String) =
              processReply(ftpClient.getReplyCode)
            success = false
            shouldRetry = processedConnReply._2
            // The exception is rethrown only when the reply code is negative; otherwise it is
            // swallowed and the failure flags stand.
            if (!processedConnReply._3.isEmpty)
              throw e
        }
      } finally {
        printWriter.flush()
        printWriter.close()
        loggedContent = stringWriter.toString

        if (input != null)
          input.close()

        // log off and disconnect
        if (ftpClient.isConnected)
          try {
            ftpClient.logout()
            ftpClient.disconnect()
          } catch {
            case ioe: Exception => logger.error("error transferring", ioe)
          }
      }
      (success, shouldRetry, sourceFile, loggedContent)

    }

    if (retryFailures) {
      retry(retryCount, retryPauseSecs) { executionSeqNo =>
        transferFile(executionSeqNo)
      }
    } else {
      // With zero attempts, any failure ends after one run, either by rethrowing or by a
      // RuntimeException.
      retry(0, 0) { executionSeqNo =>
        transferFile(executionSeqNo)
      }
    }

  }

}
