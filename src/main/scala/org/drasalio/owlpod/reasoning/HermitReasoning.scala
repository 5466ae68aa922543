/*
 * Builds a HermiT reasoner for an ontology, returning any construction error as a Failure instead
 * of throwing.
 */
package org.drasalio.owlpod.reasoning

import org.semanticweb.HermiT.ReasonerFactory
import org.semanticweb.owlapi.model.OWLOntology
import org.semanticweb.owlapi.reasoner.OWLReasoner

import scala.util.Try

trait HermitReasoning {
  def createReasoner(ontology: OWLOntology): Try[OWLReasoner] = Try(new ReasonerFactory().createReasoner(ontology))
}
