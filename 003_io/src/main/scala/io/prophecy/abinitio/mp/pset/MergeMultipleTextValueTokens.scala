/*
 * Collapses each run of two or more TEXT_VALUE, NEWLINE pairs in a PSET token stream into one
 * TEXT_VALUE followed by one NEWLINE. The new value is the run's values joined by newlines and
 * then trimmed. The object is the pipeline entry point and builds a new processor for each call.
 * The class scans the tokens once and copies every other token unchanged.
 */
package io.prophecy.abinitio.mp.pset

import scala.collection.mutable._
import org.slf4j.LoggerFactory

object MergeMultipleTextValueTokens extends PSETTokenProcessorApply {
    val debug = false;
    val logger = LoggerFactory.getLogger("MergeMultipleTextValueTokens");
    override def apply(tokens: PSETTokens): PSETTokens = {
        new MergeMultipleTextValueTokens(tokens).process(tokens);
    }
}

class MergeMultipleTextValueTokens(tokens: PSETTokens) extends PSETTokenProcessor(tokens) {
    // Merges runs of consecutive TEXT_VALUE/NEWLINE pairs into a single TEXT_VALUE followed by one NEWLINE
    override def process(tokens: PSETTokens): PSETTokens = {
        val invTokens = tokens.tokens
        var startInd = 0;
        var endInd = 0;
        var curInd = 0;

        val finalTokens = ListBuffer[PsetToken]()

        while (curInd < invTokens.length) {
            // A pair starts only when a NEWLINE directly follows the TEXT_VALUE, so a TEXT_VALUE
            // at the very end is copied through the else branch.
            if (curInd + 1 < invTokens.length && invTokens(curInd).isInstanceOf[TEXT_VALUE] && invTokens(curInd + 1).isInstanceOf[NEWLINE]) {
                startInd = curInd;
                endInd = curInd + 1;
                curInd = curInd + 2
                while (curInd + 1 < invTokens.length && invTokens(curInd).isInstanceOf[TEXT_VALUE] && invTokens(curInd + 1).isInstanceOf[NEWLINE]) {
                    endInd = curInd + 1;
                    curInd = curInd + 2
                }
                // This holds only when at least two pairs were consumed, and a lone pair is copied
                // as it is.
                if (endInd > startInd + 1) {
                    val textValue = new StringBuilder();
                    // Steps by 2 over the TEXT_VALUE positions. For example, A,NL,B,NL at indices
                    // 0..3 gives startInd 0 and endInd 3, reads indices 0 and 2, and yields "A\nB"
                    // after trim.
                    for (mergedIndex <- startInd until endInd by 2) {
                        textValue ++= (invTokens(mergedIndex).asInstanceOf[TEXT_VALUE].value + "\n")
                    }
                    finalTokens += TEXT_VALUE(textValue.toString().trim())
                    finalTokens += NEWLINE()
                } else {
                    finalTokens += invTokens(startInd)
                    finalTokens += invTokens(startInd + 1)
                }

            } else {
                finalTokens += invTokens(curInd)
                curInd = curInd + 1
            }
        }

        PSETTokens(finalTokens.toList);
    }
}
