package org.drasalio.owlpod.tasks

import com.softwaremill.tagging._
import org.drasalio.owlpod.TaskContext
import org.semanticweb.owlapi.model.{OWLAxiom, OWLOntology}
import resource.ManagedResource
import scalax.collection.Graph
import scalax.collection.GraphEdge.DiEdge

import scala.collection.concurrent.TrieMap

package object inferences {

  /** tags inferred axioms before the inference filters */
  trait UnfilteredTag
  /** tags inferred axioms that passed the inference filters */
  trait InferenceFilterTag

  /** the import graph of the target ontologies, and the import chain of each */
  case class ImportStructure(graph: Graph[OWLOntology, DiEdge], chains: Map[OWLOntology, ImportChain])

  trait InferencingContext {
    def importStructure: ImportStructure
    def unfilteredInferences: TrieMap[OWLOntology, Set[OWLAxiom] @@ UnfilteredTag]
  }

  /** computes inferences through the [[Inferencing]] engine of one key */
  class Inferencers(engine: ManagedResource[Inferencing]) extends AutoCloseable {

    def inferencesFor(ont: OWLOntology)(implicit context: TaskContext,
                                        infContext: InferencingContext): Set[OWLAxiom] @@ UnfilteredTag = {
      val importChain = infContext.importStructure.chains(ont)
      engine.acquireAndGet(_.inferencesFor(context, ont, importChain).toSet).taggedWith[UnfilteredTag]
    }

    /** each use of the engine already closes it */
    override def close(): Unit = ()
  }

  object Inferencers {
    type InfKey = Inferencing.InfKey

    val AllOwlapi: OWLOntology => InfKey = _ => Inferencing.Owlapi

    def create(key: InfKey): Inferencers = new Inferencers(Inferencing.create(key))
  }
}
