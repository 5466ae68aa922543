/*
 * Adds owl:imports statements for the configured IRIs to every resource typed owl:Ontology in an
 * RDF document. preprocess detects the format by trying parsers in turn, then streams the
 * namespaces and the extended statements to a temporary file in that same format and reports
 * WroteToTempFile. If no parser succeeds or no IRIs were given, the file is left alone and
 * NoAlterations is returned.
 */
package org.drasalio.owlpod.preprocessing

import java.nio.charset.{Charset, StandardCharsets}

import better.files.File

import scala.collection.convert.wrapAll._
import grizzled.slf4j.Logging
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.{OWL, RDF}
import org.eclipse.rdf4j.model.{IRI, Model, Resource, Statement}
import org.eclipse.rdf4j.rio.{RDFFormat, Rio}
import resource.managed
import org.drasalio.owlpod.{NoAlterations, ProcessingOperationInfo, WroteToTempFile}

import scala.util.{Success, Try}

object AddImports {
  implicit val charset: Charset = StandardCharsets.UTF_8

  lazy val rdfFormatsToTest = List(
    RDFFormat.NTRIPLES, // before Turtle, which also accepts N-Triples
    RDFFormat.TURTLE,
    RDFFormat.NQUADS,
    RDFFormat.RDFXML,
    RDFFormat.JSONLD,
    RDFFormat.RDFJSON)

  lazy val valueFactory = SimpleValueFactory.getInstance()
}

case class AddImports(importOntIRIs: String*) extends Preprocessor with Logging {

  // tries the known formats in order and keeps the first one that parses
  def parseRDF(ontInputDoc: File) = {
    val charset = StandardCharsets.UTF_8
    // The lazy Stream parses a later format only when every earlier one failed, and each attempt
    // opens a fresh reader because a failed parse has already consumed the previous one.
    val attempts = AddImports.rdfFormatsToTest.toStream.map { formatToTest =>
      managed(ontInputDoc.newBufferedReader(charset)).acquireAndGet { reader =>
        formatToTest -> Try(Rio.parse(reader, ontInputDoc.uri.toString, formatToTest))
      }
    }
    // Yields None when every format fails.
    attempts.find(_._2.isSuccess).collect { case (format, Success(model)) => format -> model }
  }

  lazy val ontImportResources: List[IRI] = importOntIRIs.map(AddImports.valueFactory.createIRI).toList

  def addedImportStatemtensIter(model: Model, ontInputDoc: File) = {

    def ontImportStatments(ontSubj: Resource) = ontImportResources.map { importObj =>
      AddImports.valueFactory.createStatement(ontSubj, OWL.IMPORTS, importObj)
    }

    model.iterator.flatMap { stmt =>
      // A header with two configured IRIs becomes three statements: the original type statement
      // followed by two owl:imports statements. All other statements pass through unchanged.
      if (stmt.getPredicate == RDF.TYPE && stmt.getObject == OWL.ONTOLOGY) {
        stmt :: ontImportStatments(stmt.getSubject)
      } else {
        Some(stmt)
      }
    }
  }

  def preprocess(ontInputDoc: File): Try[ProcessingOperationInfo] = Try {
    parseRDF(ontInputDoc) match {
      // An empty IRI list falls through to NoAlterations even when parsing succeeds.
      case Some((rdfFormat, model)) if importOntIRIs.nonEmpty =>
        info(s"adding imports ${importOntIRIs.mkString("[", ", ", "]")} to $ontInputDoc")
        val tempTarget = temporaryTarget(ontInputDoc)
        managed(tempTarget.newBufferedWriter(AddImports.charset)).acquireAndGet { writer =>

          val rdfStreamWriter = Rio.createWriter(rdfFormat, writer)
          rdfStreamWriter.startRDF()

          // Namespaces are registered before any statement so the writer can use the prefixes.
          model.getNamespaces.foreach { ns =>
            rdfStreamWriter.handleNamespace(ns.getPrefix, ns.getName)
          }

          addedImportStatemtensIter(model, ontInputDoc).foreach(rdfStreamWriter.handleStatement)

          rdfStreamWriter.endRDF()

          WroteToTempFile(ontInputDoc, tempTarget)
        }

      case _ => NoAlterations(ontInputDoc)
    }
  }
}
