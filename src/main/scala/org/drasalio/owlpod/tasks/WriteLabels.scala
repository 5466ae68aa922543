/*
 * Writes the rdfs:label values of every target ontology to a new temporary file and returns that
 * file, with any failure captured in the Try. For each ontology, labelListing lazily chains a
 * heading line with three label sources: labels annotating the ontology's own axioms, labels on
 * the ontology itself, and values of label annotation assertion axioms. The execute method
 * concatenates these listings over all target ontologies, joins them into one text ending in a
 * line break, and writes it in a single step.
 */
package org.drasalio.owlpod.tasks

import better.files._
import better.files.Dsl.SymbolicOperations
import org.drasalio.owlpod.TaskContext
import org.drasalio.owlpod.serialisation.SerialisationInfo
import org.drasalio.owlpod.util._
import org.phenoscape.scowl._
import org.semanticweb.owlapi.model.{OWLAnnotation, OWLAnnotationAssertionAxiom, OWLAxiom, OWLOntology}
import org.semanticweb.owlapi.model.parameters.Imports

import scala.compat.java8.FunctionConverters._
import scala.compat.java8.StreamConverters._
import scala.util.Try

/**
  * task that writes the labels of all target ontologies to a file
  */
object WriteLabels extends PublicationTask {

  override type ResultType = File //the written labels file

  /* collect all labels of the ontology */
  def labelListing(ont: OWLOntology): Iterator[String] = {

    val labelsIter =
      // Imports are excluded, so an imported ontology's labels appear only if it is itself a
      // target.
      ont.axioms(Imports.EXCLUDED).flatMap[String](asJavaFunction((ax: OWLAxiom) =>
        ax.annotations(RDFSLabel).map[String](asJavaFunction((a: OWLAnnotation) => a.getValue.toString)))).toScala[Iterator]

    val assertionLabelsIter = ont.axioms(Imports.EXCLUDED).toScala[Iterator] collect {

      // The property test compares against the scowl RDFSLabel property; other annotation
      // assertions are dropped.
      case axiom: OWLAnnotationAssertionAxiom if axiom.getAnnotation.getProperty == RDFSLabel =>
        axiom.getAnnotation.getValue.toString
    }

    val ontLabelsIter =
      ont.annotations(RDFSLabel).map[String](asJavaFunction((a: OWLAnnotation) => a.getValue.toString)).toScala[Iterator]

    // Output order per ontology is the heading, then axiom annotation labels, then ontology
    // labels, then assertion labels.
    Iterator(s"Labels for axioms in ontology ${ont.getOntologyID.getOntologyIRI}:") ++
      labelsIter ++ ontLabelsIter ++ assertionLabelsIter
  }

  override def execute(context: TaskContext, outputs: Set[SerialisationInfo]): Try[ResultType] = {

    Try {

      //- file-io -------------------------------------------

      val sinkPath = File.newTemporaryFile("rdfslabels")

      //--- list the targetOntologies ---------------------------------------------------------------
      val lines: Iterator[String] =
        for {
          // Each target contributes at least its heading line, even if it has no labels.
          ont <- context.targetOntologies.toIterator
          line <- labelListing(ont)
        } yield line

      // For lines "a" and "b" this gives "a", nl, "b", nl; with no target ontologies the text is
      // just nl.
      val text = lines.mkString("", nl, nl)

      /* write to the file */
      sinkPath < text

      // The temporary file is not deleted here.
      sinkPath
    }
  }

}
