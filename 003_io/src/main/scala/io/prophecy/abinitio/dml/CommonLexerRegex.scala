/*
 * Shared regexes for matching DML comments and string line continuations.
 */
package io.prophecy.abinitio.dml

object CommonLexerRegex {

  val singleLineCommentRegex = "//[^\n\r]*(?=\n?)".r
  /**
   * Non-greedy, so each match ends at the first closing star-slash.
   */
  val multiLineCommentRegex = "(/\\*(.|\n|\r)*?\\*/)".r
  val lineContinuation = "\"\\s*\n\\s*\"".r

}
