package org.drasalio.owlpod.serialisation.util

import org.semanticweb.owlapi.model._
import org.semanticweb.owlapi.rdf.rdfxml.renderer.{RDFXMLRenderer, RDFXMLStorer, RDFXMLStorerFactory}

import java.io.{IOException, PrintWriter}

/**
  * Used to render RDF/XML without any comments
  *
  * @param ontology the ontology to render
  * @param writer the writer the output goes to
  * @param format the document format of the output
  */
class NoCommentsRDFXMLRenderer(ontology: OWLOntology, writer: PrintWriter, format: OWLDocumentFormat) extends RDFXMLRenderer(ontology, writer, format)
{
  /**
   * Each no-op override stops the inherited method from writing, so the banner and per-entity
   * comments are left out; all other output still comes from RDFXMLRenderer.
   */
  override def writeBanner(name: String): Unit = ()

  override def writeClassComment(cls: OWLClass): Unit = ()

  override def writeDataPropertyComment(prop: OWLDataProperty): Unit = ()

  override def writeDatatypeComment(datatype: OWLDatatype): Unit = ()

  override def writeIndividualComments(ind: OWLNamedIndividual): Unit = ()

  override def writeObjectPropertyComment(prop: OWLObjectProperty): Unit = ()

  override def writeAnnotationPropertyComment(prop: OWLAnnotationProperty): Unit = ()
}

/**
  * Used to store RDF/XML without any comments.
  */
class NoCommentsRDFXMLStorer extends RDFXMLStorer
{
  override protected def storeOntology(ontology: OWLOntology, writer: PrintWriter, format: OWLDocumentFormat): Unit =
  {
  try {
    new NoCommentsRDFXMLRenderer(ontology, writer, format).render()
  } catch {
    // I/O failures while rendering surface as OWLOntologyStorageException with the IOException as
    // cause; other exceptions pass through unwrapped.
    case e: IOException =>
      throw new OWLOntologyStorageException(e)
  }
  }
}

object NoCommentsRDFXMLStorerFactory extends RDFXMLStorerFactory
{
  /**
   * Builds a new storer on each call.
   */
  override def createStorer() : OWLStorer = new NoCommentsRDFXMLStorer()
}
