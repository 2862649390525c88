/*
 * Compiles PSET text into an MPFormatAST by lexing, running the token processors and then parsing.
 * It returns the first Left from any stage. Each call increments a shared counter, which is logged
 * as the compile id, and calls MPFormatAST.resetId before parsing.
 */
package io.prophecy.abinitio.mp.pset

import io.prophecy.abinitio.mp.ast.MPFormatAST
import org.slf4j.{Logger, LoggerFactory}

object PsetCompiler {

  private val logger: Logger = LoggerFactory.getLogger("PsetCompiler")
  val debug = false

  var idx = 0
  def apply(content: String): Either[PSETCompilationError, MPFormatAST] = {
    var dmp: Option[String] = None
    idx = idx + 1
    logger.info(s"compileId $idx")
    val lexer = new PsetLexer()
    val parser = new PsetParser()
    parser.debug = debug
    if (parser.debug) {
      dmp = Some(s"Parsing Code: \n${content}")
      logger.debug(dmp.get)
    }

    MPFormatAST.resetId()
    val x: Either[PSETCompilationError, MPFormatAST] =
      for {
        tokens <- lexer.apply(content).right
        processedTokens <- PSETTokenProcessor(PSETTokens(tokens)).right
        ast <- parser.apply(processedTokens.tokens).right

      } yield {
        ast
      }

    // This branch runs only when debug is true, and dmp was set above in that case, so dmp.get has
    // a value.
    if (debug && x.isLeft) {
      println(s"${dmp.get}\n Parsed: ${x}")
      logger.debug(s"${dmp.get}\n Parsed: ${x}")
      throw new Exception(s"${dmp.get}\n Parsed: ${x}")
    }

    x
  }

}
