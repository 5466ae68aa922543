package org.drasalio.owlpod

import org.drasalio.owlpod.serialisation.SerialisationInfo
import org.semanticweb.owlapi.model.{OWLOntology, OWLOntologyChange}

import scala.util.Try

package object tasks {

  type Violations = Seq[OWLViolation]
  type CheckWarnings = String
  type Warnings = String
  /** either warnings without changes, or the changes to apply */
  type RefactoringResult = Either[Warnings, Seq[OWLOntologyChange]]
  /** the ontologies that one ontology imports, importing ones before the ones they import */
  type ImportChain = List[OWLOntology]

  object TaskType extends Enumeration {
    val CheckTask, RefactoringTask, PublicationTask = Value
  }

  trait Task {
    def taskType: TaskType.Value
  }

  /** inspects the target ontologies, yielding violations or, when passed, warnings */
  trait CheckTask extends Task {
    override def taskType: TaskType.Value = TaskType.CheckTask
    def execute(context: TaskContext): Try[Either[Violations, CheckWarnings]]
  }

  /** computes changes to the target ontologies; the setup applies them */
  trait RefactoringTask extends Task {
    override def taskType: TaskType.Value = TaskType.RefactoringTask
    def execute(context: TaskContext): Try[RefactoringResult]
  }

  /** does something with the serialised ontologies */
  trait PublicationTask extends Task {
    type ResultType
    override def taskType: TaskType.Value = TaskType.PublicationTask
    def execute(context: TaskContext, outputs: Set[SerialisationInfo]): Try[ResultType]
  }
}
