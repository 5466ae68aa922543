/*
 * Provides a shared OWL API data factory and pulls the IRI of the named class on the subclass side
 * of a subclass axiom.
 */
package org.drasalio.owlpod.util

import org.semanticweb.owlapi.apibinding.OWLManager
import org.semanticweb.owlapi.model.{IRI, OWLAxiom, OWLClass, OWLDataFactory, OWLObjectComplementOf, OWLSubClassOfAxiom}

package object owl {

  lazy val df: OWLDataFactory = OWLManager.getOWLDataFactory

  def extractPrimaryEntityIRIs(axiom: OWLAxiom): Set[IRI] = axiom match {
    case sub: OWLSubClassOfAxiom => sub.getSubClass match {
      case owlc: OWLClass => Set(owlc.getIRI)
      // A negated named class such as not(A) still yields A's IRI, while any other operand yields
      // an empty set.
      case compl: OWLObjectComplementOf => compl.getOperand match {
        case owlc: OWLClass => Set(owlc.getIRI)
        case _ => Set()
      }
      case _ => Set()
    }
    // Axioms other than subclass axioms always yield an empty set.
    case _ => Set()
  }

}
