/*
 * Numbers the tokens of a PSETTokens sequence in order. The companion apply builds the processor
 * and runs process on the same tokens in one call.
 */
package io.prophecy.abinitio.mp.pset

import org.slf4j.LoggerFactory

import scala.util.parsing.input.OffsetPosition

class InsertTokensSequenceIndex(tokens: PSETTokens) extends PSETTokenProcessor(tokens) {

  // Gives every token its 1-based sequence index as position
  override def process(tokens: PSETTokens): PSETTokens = {
    var index: Int = 0
    val withOffsetTokens = tokens.tokens.map(tok => {
      // Incrementing before use makes the first token 1 and the third 3.
      index = 1 + index
      val pos_value = index.asInstanceOf[Int]
      tok.setPos(OffsetPosition("", pos_value))
    })
    // The mapped tokens keep their original order.
    PSETTokens(withOffsetTokens)
  }
}

object InsertTokensSequenceIndex extends PSETTokenProcessorApply {
  val debug: Boolean = false
  val logger = LoggerFactory.getLogger("InsertTokensSequenceIndex")

  override def apply(tokens: PSETTokens): PSETTokens = {
    new InsertTokensSequenceIndex(tokens).process(tokens)
  }
}
