/*
 * Turns the results of each pipeline step into an AbortDecision: None lets the run continue, and
 * Some carries a non-empty list of reasons to stop. ExecutionPolicy needs one overload per kind of
 * result and adds a generic overload that matches a StepResults value to the right one.
 * PermissivePolicy answers None in every case. FailOnEverythingPolicy stops on any violation, any
 * ambiguity or any failed task.
 */
package org.drasalio.owlpod

import scalaz.NonEmptyList

package object execution {

  /**
    * decides after each step of the pipeline whether the execution should be aborted
    */
  trait ExecutionPolicy {
    def shouldStop(ambiguities: OntologySourceAmbiguities): AbortDecision
    def shouldStop(checkResults: CheckResults, postRefactoring: Boolean): AbortDecision
    def shouldStop(refactoringResults: RefactoringResults): AbortDecision
    def shouldStop(serialisationResults: SerialisationResults): AbortDecision
    def shouldStop(preprocessingResults: PreprocessingResults): AbortDecision
    def shouldStop(postprocessingResults: PostprocessingResults): AbortDecision
    def shouldStop(publicationResults: PublicationResults): AbortDecision

    // dispatches to the overload for the concrete kind of step results
    def shouldStop(results: StepResults, postRefactoring: Boolean = true): AbortDecision = results match {
      // postRefactoring defaults to true and is passed on only for CheckResults; every other kind
      // of result ignores it.
      case cr: CheckResults => shouldStop(cr, postRefactoring)
      case rr: RefactoringResults => shouldStop(rr)
      case sr: SerialisationResults => shouldStop(sr)
      case pr: PreprocessingResults => shouldStop(pr)
      case pr: PostprocessingResults => shouldStop(pr)
      case pr: PublicationResults => shouldStop(pr)
    }
  }

  /**
    * an ExecutionPolicy where nothing leads to an immediate abort
    */
  object PermissivePolicy extends ExecutionPolicy {
    /**
     * Narrowing the return type to None.type still satisfies the trait, because None is a valid
     * AbortDecision.
     */
    override def shouldStop(checkResults: CheckResults, preRefactoring: Boolean): None.type = None
    override def shouldStop(refactoringResults: RefactoringResults): None.type = None
    override def shouldStop(serialisationResults: SerialisationResults): None.type = None
    override def shouldStop(ambiguities: OntologySourceAmbiguities): None.type = None
    override def shouldStop(preprocessingResults: PreprocessingResults): None.type = None
    override def shouldStop(postProcessingResults: PostprocessingResults): None.type = None
    override def shouldStop(publicationResults: PublicationResults): None.type = None
  }

  /**
    * an ExecutionPolicy where everything leads to an immediate abort
    */
  object FailOnEverythingPolicy extends ExecutionPolicy {
    /**
     * Each failed entry becomes the reason "task failed with 'message'", so Map(a -> error with
     * message "x") gives Some(NonEmptyList("a failed with 'x'")). An empty map gives None, so a
     * step with no failures never stops the run.
     */
    def collectReasons[T](failed: Map[T, Throwable]): Option[NonEmptyList[String]] = {
      val stream = failed.map { case (task, th) => s"$task failed with '${th.getMessage}'" }.toStream

      stream match {
        // NonEmptyList needs a head, so the first message is split off from the rest.
        case (x #:: xs) => Some(NonEmptyList(x, xs: _*))
        case Stream.Empty => None
      }
    }

    override def shouldStop(checkResults: CheckResults, preRefactoring: Boolean): AbortDecision =
      checkResults match {
        // Only the first field (violations) is checked, and the refactoring flag does not change
        // the outcome.
        case CheckResults(violations, _) if violations.nonEmpty => Some(NonEmptyList("violations"))
        case _ => None
      }

    override def shouldStop(refactoringResults: RefactoringResults): Option[NonEmptyList[String]] =
      collectReasons(refactoringResults.failed)

    override def shouldStop(serialisationResults: SerialisationResults): Option[NonEmptyList[String]] =
      collectReasons(serialisationResults.failed)

    override def shouldStop(ambiguities: OntologySourceAmbiguities): AbortDecision =
      ambiguities match {
        // Any number of ambiguities gives one generic reason, not one reason per entry.
        case OntologySourceAmbiguities(amb) if amb.nonEmpty => Some(NonEmptyList("ambiguities"))
        case _ => None
      }

    override def shouldStop(preprocessingResults: PreprocessingResults): Option[NonEmptyList[String]] =
      collectReasons(preprocessingResults.failed)

    override def shouldStop(postProcessingResults: PostprocessingResults): Option[NonEmptyList[String]] =
      collectReasons(postProcessingResults.failed)

    override def shouldStop(publicationResults: PublicationResults): Option[NonEmptyList[String]] =
      collectReasons(publicationResults.failed)
  }

}
