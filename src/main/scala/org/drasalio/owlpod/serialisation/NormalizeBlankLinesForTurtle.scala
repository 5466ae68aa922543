/*
 * Rewrites a Turtle serialisation so that each run of blank lines before a content line becomes
 * one empty line, while lines inside triple-quoted literals are kept as they are; files in other
 * formats are copied unchanged to the temporary target. The postprocess method unpacks the
 * serialisation info, picks a path by format, and wraps the work in a Try, so read or write errors
 * come back as a Failure.
 */
package org.drasalio.owlpod.serialisation

import better.files._
import com.google.common.base.Charsets
import grizzled.slf4j.Logging
import org.drasalio.owlpod.TaskContext
import org.drasalio.owlpod.postprocessing.Postprocessor
import org.drasalio.owlpod.serialisation.util.NoCommentsTurtleStorerFactory
import org.drasalio.owlpod.util.{BooleanW, TypeCheckMapping, nl}
import org.scalactic.Snapshots._
import org.semanticweb.owlapi.formats.{RioTurtleDocumentFormat, TurtleDocumentFormat}
import org.semanticweb.owlapi.model.{OWLDocumentFormat, OWLStorerFactory}

import scala.annotation.tailrec
import scala.util.Try
import scala.util.matching.Regex

/**
  * Collapses runs of blank lines in Turtle serialisations to a single blank line,
  * leaving the content of multi-line string literals untouched.
  */
object NormalizeBlankLinesForTurtle
  extends Postprocessor
    with Logging {

  /**
   * Matches are found without overlap, so six quotes in a row count as two.
   */
  lazy val multiLineQuotePattern: Regex = "\"\"\"".r

  /* ******************  Postprocessor INTERFACE  ****************** */

  override def postprocess(context: TaskContext, serialisation: SerialisationInfo, tempTarget: File): Try[SerialisationInfo] = {
    val SerialisationInfo(ont, origFormat, origPath) = serialisation

    def normalizeBlankLines(lines: List[String]): List[String] = {

      @tailrec
      def rec(remaining: List[String]
              , acc: List[String] = Nil
              , blankLinesSeen: Int = 0
              , inMultiLine: Boolean = false
             ): List[String] = {

        // an odd number of triple quotes on a line toggles the multi-line literal state
        def nextMultiLineState(contentLine: String): Boolean = {
          // One match, as in `ex:p """start`, flips the literal state; two, as in `"""a"""`, leave
          // it unchanged.
          val quoteCount = multiLineQuotePattern.findAllMatchIn(contentLine).length
          if (quoteCount % 2 == 0) inMultiLine else inMultiLine.swap
        }

        remaining match {
          case Nil => acc.reverse // done
          // Inside a literal every line is kept verbatim, blank ones included, and the blank
          // counter is reset.
          case line :: tail if inMultiLine =>
            trace("inside ML rec: " + snap(line, nextMultiLineState(line)))
            rec(tail
              , line :: acc
              , blankLinesSeen = 0
              , inMultiLine = nextMultiLineState(line)
            )
          // Outside a literal, blank lines are dropped and only counted, so blank lines at the end
          // of the file disappear.
          case blankLine :: tail if blankLine.trim.isEmpty =>
            trace("outside ML rec: " + snap(nextMultiLineState(blankLine)))
            rec(tail
              , acc // omit line
              , blankLinesSeen + 1
              , inMultiLine = false
            )
          case contentLine :: tail =>
            // Caps the separator at one empty line: three blanks give one, zero give none. It is
            // placed ahead of the line in the reversed accumulator.
            val sep = List.fill(blankLinesSeen min 1)("")
            trace("outside ML rec: " + snap(contentLine, nextMultiLineState(contentLine)))

            rec(tail
              , contentLine :: sep ::: acc
              , blankLinesSeen = 0
              , inMultiLine = nextMultiLineState(contentLine)
            )
        }
      }

      rec(lines)
    }

    Try {
      origFormat match {
        case _:TurtleDocumentFormat | _:RioTurtleDocumentFormat =>
          info(s"Normalizing blank lines in $origPath")
          val normalized =
            // Passing nl as the suffix makes the output end with exactly one line break.
            normalizeBlankLines(origPath.lines(Charsets.UTF_8).toList)
              .mkString("",nl,nl) // final new line

          tempTarget.write(normalized)(charset = Charsets.UTF_8)
        case _ =>
          for (in <- origPath.inputStream;
               out <- tempTarget.outputStream) {
            in pipeTo out // just copy
          }
      }
      // The input info is returned as it was, because the rewritten text lives in tempTarget.
      serialisation // unaltered location and format
    }
  }

  lazy val nocommentFormats: TypeCheckMapping[OWLDocumentFormat, OWLStorerFactory] = {
    TypeCheckMapping[OWLDocumentFormat, OWLStorerFactory](
      classOf[TurtleDocumentFormat] -> NoCommentsTurtleStorerFactory
      , classOf[RioTurtleDocumentFormat] -> NoCommentsTurtleStorerFactory
    )
  }
}
