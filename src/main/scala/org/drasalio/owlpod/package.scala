/*
 * Defines the result types that each pipeline step reports, most of them pairing per-task failures
 * (as Throwables) with per-task successes, plus an abort decision type and an error that formats
 * abort reasons. TaskContext holds the manager and target ontologies given to tasks, finds a
 * target by IRI, and keeps one lazily created reasoner per ontology in a cache. Closing the
 * context clears the cache, and the removal listener then disposes every cached reasoner.
 */
package org.drasalio

import com.google.common.cache.{CacheBuilder, CacheLoader, LoadingCache, RemovalListener, RemovalNotification}
import org.drasalio.owlpod.config.OwlPodSetup
import org.drasalio.owlpod.postprocessing.Postprocessor
import org.drasalio.owlpod.preprocessing.Preprocessor
import org.drasalio.owlpod.reasoning.HermitReasoning
import org.drasalio.owlpod.serialisation.SerialisationInfo
import org.drasalio.owlpod.tasks.{CheckTask, PublicationTask, RefactoringResult, RefactoringTask}
import org.drasalio.owlpod.util.{OWLOntologyW, nl}
import org.semanticweb.owlapi.model._
import org.semanticweb.owlapi.reasoner.OWLReasoner
import scalaz.NonEmptyList
import better.files._
import grizzled.slf4j.Logging

/**
  * Objects and definitions in this package should be common domain objects and used across subpackages.
  */
package object owlpod {

  case class OWLViolation(description: String, culprits: Seq[OWLObject])

  sealed trait StepResults

  /**
   * Unlike the other results, checks carry no Throwables: a task maps either to its violations or
   * to a pass message string.
   */
  case class CheckResults
  (
    violations: Map[CheckTask, Seq[OWLViolation]],
    passed: Map[CheckTask, String]
  ) extends StepResults

  case class PostprocessingResults
  (
    failed: Map[Postprocessor, Throwable],
    successful: Map[Postprocessor, Seq[(SerialisationInfo, Seq[PostProcessingWarning])]]
  ) extends StepResults

  case class PreprocessingResults
  (
    failed: Map[Preprocessor, Throwable],
    successful: Map[Preprocessor, Set[ProcessingOperationInfo]]
  ) extends StepResults

  case class PublicationResults
  (
    failed: Map[PublicationTask, Throwable],
    successful: Set[PublicationTask]
  ) extends StepResults

  case class RefactoringResults
  (
    failed: Map[RefactoringTask, Throwable],
    successful: Map[RefactoringTask, RefactoringResult]
  ) extends StepResults

  case class SerialisationResults
  (
    failed: Map[SerialisationInfo, Throwable],
    successful: List[SerialisationInfo]
  ) extends StepResults

  case class PostProcessingWarning(message: String)

  type AbortReasonStr = String
  /**
   * None means carry on; Some always holds at least one reason, because NonEmptyList cannot be
   * empty, so an abort can always be explained.
   */
  type AbortDecision = Option[NonEmptyList[AbortReasonStr]]

  sealed trait ProcessingOperationInfo

  case class NoAlterations(origFile: File) extends ProcessingOperationInfo

  case class WroteToTempFile(origFile: File, tempFile: File) extends ProcessingOperationInfo

  /**
    * @param ontologyManager The OWLOntologyManager used for building ontologies.
    * @param targetOntologies The target ontologies for the execution of OwlPodSetup
    * @param ontologyManagerFactory A factory for OWLOntologyManagers.
    */
  case class TaskContext(
                          ontologyManager: OWLOntologyManager,
                          targetOntologies: Set[OWLOntology],
                          ontologyManagerFactory: () => OWLOntologyManager
                          )extends AutoCloseable with HermitReasoning with Logging {

    /**
     * Returns the first target whose idIRIs contain the IRI built from iriStr; with no match it
     * throws a RuntimeException via sys.error instead of returning null.
     */
    def targetOntologyByIri(iriStr: String): OWLOntology = {
      val iri = IRI.create(iriStr)
      targetOntologies.find(_.idIRIs.contains(iri)).getOrElse {
        sys.error(s"unable to find ontology for $iriStr to compute inferences for")
      }
    }

    /** Reasoners are created on demand per ontology and disposed when evicted from the cache. */
    protected implicit lazy val reasonerCache: LoadingCache[OWLOntology, OWLReasoner] = {
      // we need to clean reasoners properly
      val ontDisposer = new RemovalListener[OWLOntology, OWLReasoner] {
        // Runs on every removal, including those caused by invalidateAll in close, so each
        // reasoner is disposed once it leaves the cache.
        override def onRemoval(notification: RemovalNotification[OWLOntology, OWLReasoner]): Unit = {
          debug(s"Disposing reasoner ${notification.getValue} for ${notification.getKey}")
          notification.getValue.dispose()
        }
      }
      // how to create a cache based on OWLOntology
      val loader = new CacheLoader[OWLOntology, OWLReasoner] {
        override def load(ontology: OWLOntology): OWLReasoner = {
          // If createReasoner's result holds a failure, .get throws here and Guava's get wraps
          // that exception; nothing is cached for that ontology, so a later reasonerFor call tries
          // again.
          createReasoner(ontology).get
        }
      }
      // No size or time limit is set, so entries leave only through invalidation.
      CacheBuilder.newBuilder().removalListener(ontDisposer).build[OWLOntology, OWLReasoner](loader)
    }

    /**
     * The first call for an ontology builds its reasoner, and later calls return that same
     * instance until the cache is invalidated.
     */
    def reasonerFor(ontology: OWLOntology) = reasonerCache get ontology

    override def close(): Unit = reasonerCache.invalidateAll
  }

  /** Local files that are candidate sources for the same ontology ID. */
  case class OntologySourceAmbiguities(ambiguities: Map[OWLOntologyID, Set[File]])

  class ExecutionAbortedError(string: String) extends RuntimeException(string)
  object ExecutionAbortedError {
    def apply(setup: OwlPodSetup, reasons: NonEmptyList[AbortReasonStr]): ExecutionAbortedError = {
      // For example, two reasons give a message naming the setup, followed by each reason on its
      // own line, joined by nl.
      new ExecutionAbortedError(s"Execution for setup $setup was aborted due to:$nl${reasons.stream.mkString(nl)}")
    }
  }
}
