/*
 * Token-rewriting pipeline between PSET lexing and parsing. Each processor maps a token sequence
 * to a new one, and they are applied in list order. The result is always Right.
 */
package io.prophecy.abinitio.mp.pset

case class PSETTokens(tokens: Seq[PsetToken]);

abstract class PSETTokenProcessor(tokens: PSETTokens) {
    def process(tokens: PSETTokens): PSETTokens
}

object PSETTokenProcessor {

    /**
     * InsertTokensSequenceIndex receives the tokens after the text values are merged.
     */
    val processors = List[PSETTokenProcessorApply](
        MergeMultipleTextValueTokens,
        InsertTokensSequenceIndex
    )

    def apply(tokens: PSETTokens): Either[PSETLexerError, PSETTokens] = {
        val psetTokens = processors.foldLeft(tokens) {
            case (tokens, processor) => processor(tokens)
        }
        Right(psetTokens)
    }
}

trait PSETTokenProcessorApply {
    def apply(tokens: PSETTokens): PSETTokens
}
