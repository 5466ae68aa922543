/*
 * Stand-in for the scowl library (org.phenoscape:scowl). Its only Scala 2.12 builds are made for OWL API 4 and
 * fail under OWL API 5 as soon as the package object starts (NoSuchMethodError in its Vocab); its OWL API 5 builds
 * exist for Scala 2.13 and 3 only. This holds just the member owlpod calls.
 */
package org.phenoscape

import org.semanticweb.owlapi.apibinding.OWLManager
import org.semanticweb.owlapi.model.OWLAnnotationProperty

package object scowl {
  lazy val RDFSLabel: OWLAnnotationProperty = OWLManager.getOWLDataFactory.getRDFSLabel
}
