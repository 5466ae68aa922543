/*
 * Provides interchangeable sources of inferred axioms: the enumeration key picks an implementation
 * and wraps it as a managed resource, so callers get it closed after use. The OWL API variant asks
 * the context for a reasoner over the given ontology and gathers the axioms from every generator
 * that an InferredOntologyGenerator offers. The BlazeGraph variant returns no axioms, and neither
 * close does any work.
 */
package org.drasalio.owlpod.tasks

import org.drasalio.owlpod.util
import org.semanticweb.owlapi.model._
import org.semanticweb.owlapi.util.InferredOntologyGenerator
import util.owl.df
import resource.{ManagedResource, managed}

import scala.collection.JavaConverters._
import org.drasalio.owlpod.TaskContext

trait Inferencing extends AutoCloseable {

  def inferencesFor(context: TaskContext, ont: OWLOntology, importChain: ImportChain): Traversable[OWLAxiom]

}

object Inferencing extends Enumeration {
  type InfKey = Value

  val Owlapi, BlazeGraph = Value

  def create(key: InfKey): ManagedResource[Inferencing] = {

    key match {
      // The Owlapi key wraps one shared object rather than a new instance, so each managed use
      // closes that same object; this is harmless only because its close does nothing.
      case Owlapi => managed(ContextReasonerInfererencing)
      case BlazeGraph => managed(new BlazeGraphInfererencing)
    }
  }

}

object ContextReasonerInfererencing extends Inferencing {

  override def inferencesFor(context: TaskContext, ont: OWLOntology, importChain: ImportChain): Traversable[OWLAxiom] = {

    val man = context.ontologyManager
    man.createOntology()

    val reasoner = context.reasonerFor(ont)

    // collect the axioms of every inferred axiom generator
    val filler = new InferredOntologyGenerator(reasoner)
    // each generator's set removes duplicates only within its own axioms; the same axiom produced by two
    // generators appears twice in the result.
    filler.getAxiomGenerators.asScala.flatMap { generator =>
      // Generators may yield values typed wider than OWLAxiom, so the collect keeps only those
      // that really are axioms.
      generator.createAxioms(df, reasoner).asScala.collect { case ax: OWLAxiom => ax }
    }
  }

  override def close(): Unit = ()

}

class BlazeGraphInfererencing extends Inferencing {

  /**
   * Every argument is ignored and the result is always empty.
   */
  override def inferencesFor(context: TaskContext, ont: OWLOntology, importChain: ImportChain): Nil.type = Nil

  override def close(): Unit = ()
}
