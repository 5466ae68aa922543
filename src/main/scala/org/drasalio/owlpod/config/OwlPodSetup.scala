package org.drasalio.owlpod.config

import better.files.File
import org.drasalio.owlpod.execution.ExecutionPolicy
import org.drasalio.owlpod.postprocessing.Postprocessor
import org.drasalio.owlpod.preprocessing.Preprocessor
import org.drasalio.owlpod.reporting.Reporter
import org.drasalio.owlpod.tasks.Task
import org.semanticweb.owlapi.model.{OWLDocumentFormat, OWLOntologyIRIMapper}

/** ontology documents that a setup loads */
case class OntologyDocumentSet(documents: Seq[File])

/**
  * a pipeline over ontology documents: preprocessors, loading, checks, refactorings and publication tasks.
  * reporter and execution policy fall back to the runner's [[SetupDefaults]] when not given.
  */
sealed trait OwlPodSetup {
  def name: String
  def ontDocSets: Seq[OntologyDocumentSet]
  def iriMappings: Seq[OWLOntologyIRIMapper]
  def preprocessors: Seq[Preprocessor]
  def tasks: Seq[Task]
  def reporter: Option[Reporter]
  def executionPolicy: Option[ExecutionPolicy]
}

/** a setup that serialises the processed ontologies per its output config, then postprocesses them */
case class CurationSetup(name: String,
                         ontDocSets: Seq[OntologyDocumentSet],
                         outputConfig: OutputConfig,
                         tasks: Seq[Task] = Seq(),
                         preprocessors: Seq[Preprocessor] = Seq(),
                         iriMappings: Seq[OWLOntologyIRIMapper] = Seq(),
                         reporter: Option[Reporter] = None,
                         executionPolicy: Option[ExecutionPolicy] = None) extends OwlPodSetup {
  def postprocessors: Seq[Postprocessor] = outputConfig.postprocessors
}

/** a setup whose publication tasks get the ontologies as temporary N-Triples files */
case class PublicationSetup(name: String,
                            ontDocSets: Seq[OntologyDocumentSet],
                            tasks: Seq[Task] = Seq(),
                            preprocessors: Seq[Preprocessor] = Seq(),
                            iriMappings: Seq[OWLOntologyIRIMapper] = Seq(),
                            reporter: Option[Reporter] = None,
                            executionPolicy: Option[ExecutionPolicy] = None) extends OwlPodSetup

/** where and how a curation setup writes its ontologies */
trait OutputConfig {
  /** the target files, with their formats, for an ontology loaded from `sourceDoc` */
  def targetLocations(sourceDoc: File, sourceFormat: OWLDocumentFormat): Seq[(File, OWLDocumentFormat)]
  def overwriteExisting: Boolean
  def skipUndeclared: Boolean
  def postprocessors: Seq[Postprocessor]
}

case class SetupDefaults(reporter: Reporter, executionPolicy: ExecutionPolicy)
