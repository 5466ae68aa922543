package org.drasalio.owlpod.postprocessing

import better.files.File
import com.google.common.base.Charsets
import grizzled.slf4j.Logging
import org.drasalio.owlpod.TaskContext
import org.drasalio.owlpod.serialisation.SerialisationInfo
import org.drasalio.owlpod.serialisation.util.NoCommentsTurtleStorerFactory
import org.drasalio.owlpod.util.{BooleanW, TypeCheckMapping, nl, pipeCopy}
import org.scalactic.Snapshots._
import org.semanticweb.owlapi.formats.{RioTurtleDocumentFormat, TurtleDocumentFormat}
import org.semanticweb.owlapi.model.{OWLDocumentFormat, OWLStorerFactory}

import scala.annotation.tailrec
import scala.util.Try
import scala.util.matching.Regex

/**
  * this class postprocesses turtle files, to change multiple, irregular empty lines to always just one
  */
object NormalizeBlankLinesForTurtle extends Postprocessor with Logging {
  /**
    * @inheritdoc
    * also NOTE that this implementation always assumes UTF-8 encoding
    * @param tempTarget target file for the normalized file (intermediary step of Postprocessor class)
    * @return a Try (holding either the original SerialisationInfo, or an error)
    */
  override def postprocess(context: TaskContext, serialisation: SerialisationInfo,
                           tempTarget: File): Try[SerialisationInfo] = {
    val SerialisationInfo(_, origFormat, origPath) = serialisation

    /**
      * processes the given serialisation of a turtle file, and replaces any number of consecutive blank lines with just one.
      * lines inside multi-line quotations (""") are however left as they are
      * @param lines all lines of the turtle serialisation
      * @return all lines of equivalent, but more nicely formatted turtle serialisation
      */
    def normalizeBlankLines(lines: List[String]) = {

      /**
        * the worker function
        * @param remaining the lines still to process
        * @param acc the accumulator of lines that will be returned in the end (kept in reverse order to avoid reversing it all the time)
        * @param blankLinesSeen count of blank lines directly preceding this one, reset to 0 once it encounters a non-blank line
        * @param inMultiLine indicating if we're currently in a multi-line quote
        * @return all processed lines (in non-reversed order)
        */
      @tailrec def rec(remaining: List[String], acc: List[String] = Nil, blankLinesSeen: Int = 0,
                       inMultiLine: Boolean = false): List[String] = {

        /**
          * checks if the given line starts or ends a multi-line quote.
          * (to avoid identifying two instances of """ in one line as switching to a multi-line quote
          * and immediately back to "single"-line mode, both instances are found, except when there is only one)
          * if not, it returns the unchanged mode (i.e. true for already multi-line mode, false for single-line mode)
          * if so, a swapped mode is returned
          * @param contentLine the line to check for multi-line quotes
          * @return the current mode (multi-line is true), after considering a potential mode switch due to this line
          */
        def nextMultiLineState(contentLine: String) = {
          // Matches are non-overlapping, so a line that opens and closes a """ literal counts two
          // and leaves the mode unchanged; only an odd count flips it.
          val quoteCount = multiLineQuotePattern.findAllMatchIn(contentLine).length
          if (quoteCount % 2 == 0) inMultiLine else inMultiLine.swap
        }

        remaining match {
          // Blanks still pending at the end are never emitted, so trailing blank lines vanish.
          case Nil => acc.reverse
          // Inside a multi-line literal every line is kept verbatim, blank ones included, because
          // they belong to the string value.
          case line :: rest if inMultiLine =>
            trace("inside ML rec: " + snap(line, nextMultiLineState(line)))
            rec(rest, line :: acc, 0, nextMultiLineState(line))
          // Reached only outside a literal, so the blank line is dropped and merely counted; the
          // trace computes the state for logging only.
          case blankLine :: rest if blankLine.trim.isEmpty =>
            trace("outside ML rec: " + snap(nextMultiLineState(blankLine)))
            rec(rest, acc, blankLinesSeen + 1, inMultiLine = false) //only checking for ML quotes in one place -- could be either
          case contentLine :: rest =>
            // Any run of blanks collapses to one, e.g. 3 blank lines give a single "". Blanks
            // before the first content line still leave one blank line at the top.
            val sep = List.fill(math.min(blankLinesSeen, 1))("") //if there had just been blanks, they'd be only represented by 1 now (and as "" in the list)
            trace("outside ML rec: " + snap(contentLine, nextMultiLineState(contentLine)))
            // acc is reversed, so sep goes after contentLine here and ends up before it in the
            // output.
            rec(rest, contentLine :: sep ::: acc, 0, nextMultiLineState(contentLine))
        }
      }

      rec(lines)
    }

    Try {
      origFormat match {
        case _: TurtleDocumentFormat | _: RioTurtleDocumentFormat =>
          info(s"Normalizing blank lines in $origPath")
          val charset = Charsets.UTF_8
          val normalized = normalizeBlankLines(origPath.lines(charset).toList)
            .mkString("", sep = nl, end = nl)
          tempTarget.write(normalized)(charset = charset)
        // Non-Turtle formats are copied unchanged so tempTarget is always written.
        case _ => pipeCopy(origPath, tempTarget)
      }
      // The original info is returned unchanged.
      serialisation
    }
  }

  /**
    * turtle formats, mapped to the storer factory that writes them without comments
    */
  lazy val nocommentFormats =
    TypeCheckMapping[OWLDocumentFormat, OWLStorerFactory](classOf[TurtleDocumentFormat] -> NoCommentsTurtleStorerFactory,
      classOf[RioTurtleDocumentFormat] -> NoCommentsTurtleStorerFactory)

  /**
    * a pattern to detect the use of multi-line quotation, i.e. """
    */
  lazy val multiLineQuotePattern: Regex = "\"\"\"".r
}
