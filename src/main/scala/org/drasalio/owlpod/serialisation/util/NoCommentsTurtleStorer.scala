package org.drasalio.owlpod.serialisation.util

import org.semanticweb.owlapi.model._
import org.semanticweb.owlapi.rdf.turtle.renderer.{TurtleRenderer, TurtleStorer, TurtleStorerFactory}

import java.io.{IOException, PrintWriter, Writer}

/**
  * Used to render Turtle without any comments
  * @param ontology the ontology to render.
  * @param writer the writer the output goes to.
  * @param format the document format of the output.
  */
class NoCommentsTurtleRenderer(ontology: OWLOntology, writer: Writer, format: OWLDocumentFormat) extends TurtleRenderer(ontology, writer, format)
{
  /**
   * These no-ops drop the banner and entity comments, as in the RDF/XML renderer; everything else
   * is still written by TurtleRenderer.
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
 * Used to store Turtle without any comments.
 */
class NoCommentsTurtleStorer extends TurtleStorer
{
  override protected def storeOntology(ontology: OWLOntology, writer: PrintWriter, format: OWLDocumentFormat): Unit =
  {
  try {
    // A PrintWriter is a Writer, so it is passed straight to the renderer.
    new NoCommentsTurtleRenderer(ontology, writer, format).render()
  } catch {
    // The IOException is kept as the cause, so the failure reaches callers as the storer's storage
    // exception.
    case e: IOException =>
      throw new OWLOntologyStorageException(e)
  }
  }
}

object NoCommentsTurtleStorerFactory extends TurtleStorerFactory
{
  override def createStorer() : OWLStorer = new NoCommentsTurtleStorer()
}
