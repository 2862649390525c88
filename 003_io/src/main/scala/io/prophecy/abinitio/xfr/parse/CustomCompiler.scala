/*
 * Compiles source text into a CustomAST. The input is normalised and its comments outside
 * double-quoted strings are stripped. A CustomLexer then turns it into tokens, which a Parser
 * built from the column map turns into the tree. Lexer or parser failures come back as a Left,
 * while failures during comment stripping are thrown as exceptions. A shared counter numbers each
 * compile in the log, and AST ids are reset before each lex and parse.
 */
package io.prophecy.abinitio.xfr.parse
import io.prophecy.abinitio.xfr.ast.CustomAST
import org.apache.commons.lang.StringEscapeUtils
import org.slf4j.{Logger, LoggerFactory}

object CustomCompiler {
  private val logger: Logger = LoggerFactory.getLogger("CustomCompiler")
  val debug: Boolean = false
  var idx: Int = 0

  def removeMultiLineComment(code: String): String = {
    try {
      // split the code at double-quoted string boundaries so comments are only stripped outside of them
      val points =
        """"([^"]|\n)*"""".r.findAllMatchIn(code).flatMap(m => List(m.start, m.end))
      // Adding 0 and the length makes the segments cover the whole text, with each quoted literal
      // as its own segment: a "//x" b splits into three segments, and the middle one is left
      // untouched.
      val eventPoints = (List(0, code.length) ++ points).sorted.toArray
      (for {
        ind <- 1 until eventPoints.length
      } yield {
        val curString = code.substring(eventPoints(ind - 1), eventPoints(ind))
        if (curString.startsWith("\"") && curString.endsWith("\"") ||
          curString.startsWith("'") && curString.endsWith("'"))
          curString
        else
          // A // comment is removed only when a newline follows it, and a preceding ; or ) is
          // kept, so x;// note followed by a newline becomes x; followed by a newline.
          curString
            .replaceAll("[;]//(.)*?\n", ";\n")
            .replaceAll("[)]//(.)*?\n", ")\n")
            .replaceAll("((\\s|^)//(.)*?\n)", "\n")
            .replaceAll("(^(\\s*)//(.)*?\n)", "\n")
            .replaceAll("(/\\*(.|\n|\r)*?\\*/)", "")

      }).mkString("")
    } catch {
      // Very long comments can overflow the stack during regex matching, and that is reported as a
      // plain Exception.
      case _: StackOverflowError =>
        throw new Exception(
          "\"Very large comment found in code, remove that and retry \""
        )
      case _: Throwable =>
        throw new Exception(
          "Exception occured while cleaning the comments from code."
        )
    }
  }

  def apply(code: String, columnMap: Map[String, String]): Either[CustomCompilationError, CustomAST] = {
    var dmp: Option[String] = None
    // Entities are unescaped before comment stripping, so an escaped quote already counts as a
    // string boundary.
    val newCode = StringEscapeUtils.unescapeXml(code.replace("\u00A0", " "))
    idx += 1
    logger.info(s"compileId $idx")
    val customLexer  = new CustomLexer()
    val customParser = new Parser(columnMap)
    customParser.debug = debug
    if (customParser.debug) {
      dmp = Some("Parsing Code: \n" + newCode)
      logger.debug(dmp.get)
    }
    val cleanCode = removeMultiLineComment(newCode)
    CustomAST.resetId()
    val x = for {
      tokens <- customLexer(cleanCode).right
      ast <- customParser(tokens).right
    } yield {
      ast
    }
    if (debug && x.isLeft) {
      if (debug) println(dmp.get + "\n Parsed: " + x)
      throw new Exception(dmp.get + "\n Parsed: " + x)
    }
    x
  }
}
