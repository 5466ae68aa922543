/*
 * Declares one callback for each step's results, with a logging implementation. LoggingReporter
 * passes each step's failures to reportFailures, which logs one error per subject, and its
 * successes to reportSuccesses, which logs them all in one info message. Checks and refactorings
 * have results of their own shape and are logged case by case.
 */
package org.drasalio.owlpod.reporting

import grizzled.slf4j.Logging
import org.drasalio.owlpod._
import org.drasalio.owlpod.util.nl

/** receives the results of each step of a setup */
trait Reporter {
  def preprocessingResults(results: PreprocessingResults): Unit
  def checkResults(results: CheckResults, postRefactor: Boolean = false): Unit
  def refactoringResults(results: RefactoringResults): Unit
  def serialisationResults(results: SerialisationResults): Unit
  def postprocessingResults(results: PostprocessingResults): Unit
  def publicationResults(results: PublicationResults): Unit
}

/** logs the results of every step, failures as errors with their messages */
object LoggingReporter extends Reporter with Logging {

  /**
   * Only the throwable's message is logged, without its stack trace, once for each failed subject.
   */
  protected def reportFailures(step: String, failed: Map[_, Throwable]): Unit = failed.foreach {
    case (subject, err) => error(s"$step failed for $subject: ${err.getMessage}")
  }

  /**
   * An empty collection logs nothing; otherwise each success, or each key-value pair of a map,
   * goes on its own line under one heading.
   */
  protected def reportSuccesses(step: String, successful: Iterable[_]): Unit =
    if (successful.nonEmpty) info(s"$step succeeded for:$nl${successful.mkString(nl)}")

  override def preprocessingResults(results: PreprocessingResults): Unit = {
    reportFailures("preprocessing", results.failed)
    reportSuccesses("preprocessing", results.successful)
  }

  override def checkResults(results: CheckResults, postRefactor: Boolean = false): Unit = {
    // With the default false, the label reads pre-refactoring check.
    val step = if (postRefactor) "post-refactoring check" else "pre-refactoring check"
    results.violations.foreach { case (check, violations) =>
      error(s"$step $check found violations:$nl${violations.mkString(nl)}")
    }
    reportSuccesses(step, results.passed)
  }

  override def refactoringResults(results: RefactoringResults): Unit = {
    reportFailures("refactoring", results.failed)
    // Left results are logged as warnings; for Right only the count is logged, e.g. three changes
    // give made 3 changes.
    results.successful.foreach {
      case (task, Left(warnings)) => warn(s"refactoring $task gave warnings: $warnings")
      case (task, Right(changes)) => info(s"refactoring $task made ${changes.size} changes")
    }
  }

  override def serialisationResults(results: SerialisationResults): Unit = {
    reportFailures("serialisation", results.failed)
    reportSuccesses("serialisation", results.successful)
  }

  override def postprocessingResults(results: PostprocessingResults): Unit = {
    reportFailures("postprocessing", results.failed)
    reportSuccesses("postprocessing", results.successful)
  }

  override def publicationResults(results: PublicationResults): Unit = {
    reportFailures("publication", results.failed)
    reportSuccesses("publication", results.successful)
  }
}
