package org.drasalio.owlpod

import better.files.{File => BFile}
import org.drasalio.owlpod.util.TypeCheckMapping
import org.semanticweb.owlapi.apibinding.OWLManager
import org.semanticweb.owlapi.formats._
import org.semanticweb.owlapi.model.{OWLDocumentFormat, OWLDocumentFormatFactory, OWLOntology}
import org.semanticweb.owlapi.util.OWLDocumentFormatFactoryImpl

import scala.collection.JavaConverters._
import scala.compat.java8.OptionConverters._

package object serialisation {

  /** The OWL formats that owlpod can serialise to. */
  object OWLFormat extends Enumeration {
    /**
     * This alias lets OWLFormat be used as a type name after the import below.
     */
    type OWLFormat = Value

    /** The OWL/XML syntax. */
    val OWLXML,
    /** The RDF/XML syntax. */
    RDFXML,
    /** The Manchester syntax. */
    Manchester,
    /** The functional-style syntax. */
    Functional,
    /** The Turtle syntax. */
    Turtle,
    /** The N-Triples syntax. */
    NTriples
    = Value
  }
  import OWLFormat.OWLFormat

  /** A map from OWL formats to their implementation by the OWL API. */
  lazy val formatFactoryForOwlFormat: Map[OWLFormat, OWLDocumentFormatFactoryImpl] = Map(
    OWLFormat.OWLXML -> new OWLXMLDocumentFormatFactory,
    OWLFormat.RDFXML -> new RDFXMLDocumentFormatFactory,
    OWLFormat.Turtle -> new TurtleDocumentFormatFactory,
    OWLFormat.Manchester -> new ManchesterSyntaxDocumentFormatFactory,
    OWLFormat.Functional -> new FunctionalSyntaxDocumentFormatFactory,
    OWLFormat.NTriples -> new NTriplesDocumentFormatFactory
  )

  /** Maps OWL API document formats to the corresponding format factory that is able to construct them. */
  lazy val formatFactoryForOwlapiFormat: TypeCheckMapping[OWLDocumentFormat, OWLDocumentFormatFactory] = {
    // each known parser contributes the class of its supported format, mapped to that format's factory
    val knownParsers = OWLManager.createOWLOntologyManager.getOntologyParsers.asScala
    val mappings: Seq[(Class[_ <: OWLDocumentFormat], OWLDocumentFormatFactory)] = knownParsers.map(parser => {
      val parserFormat = parser.getSupportedFormat
      // The factory is a supplier of its format, so get builds a throwaway format instance only to
      // read its class, which becomes the lookup key.
      parserFormat.get.getClass -> parserFormat
    }).toSeq

    // If two parsers support the same format class, the later one in iteration order overwrites
    // the earlier mapping.
    new TypeCheckMapping[OWLDocumentFormat, OWLDocumentFormatFactory](Map() ++ mappings)
  }

  /**
   * Both the native and the Rio implementations of Turtle and of RDF/XML get the same suffix, so
   * either one yields the same file extension.
   */
  lazy val fileSuffixForOwlapiFormat = TypeCheckMapping[OWLDocumentFormat, String](
    classOf[OWLXMLDocumentFormat] -> "owx",
    classOf[TurtleDocumentFormat] -> "ttl",
    classOf[RioTurtleDocumentFormat] -> "ttl",
    classOf[RDFXMLDocumentFormat] -> "rdf",
    classOf[RioRDFXMLDocumentFormat] -> "rdf",
    classOf[ManchesterSyntaxDocumentFormat] -> "omn",
    classOf[FunctionalSyntaxDocumentFormat] -> "ofn",
    classOf[NTriplesDocumentFormat] -> "nt",
    classOf[NQuadsDocumentFormat] -> "nq"
  )

  case class SerialisationInfo(ontology:OWLOntology, format:OWLDocumentFormat, location:BFile) {
    override def toString: String = {
      // An anonymous ontology has no IRI, so the description falls back to the ontology's own
      // toString.
      val ontDesc = ontology.getOntologyID.getOntologyIRI.asScala
        .map(_.toQuotedString)
        .getOrElse(ontology.toString)

      val descComponents = List(ontDesc, format, location.path)
      s"${getClass.getSimpleName}(${descComponents.mkString(",")})"
    }
  }

  class OwlpodSerialisationError(msg:String) extends RuntimeException(msg)
  object OwlpodSerialisationError extends Serializable {
    def apply(msg:String) = new OwlpodSerialisationError(msg)
  }

  class OwlpodPreprocessingError(msg:String) extends RuntimeException(msg)
  class OwlpodPostprocessingError(msg:String) extends RuntimeException(msg)

}
