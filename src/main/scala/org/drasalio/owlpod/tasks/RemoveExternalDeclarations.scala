/*
 * Removes declaration axioms whose entity IRI starts with none of the kept prefixes, which are
 * each target ontology's own IRI and version IRI plus the configured whitelist. It gathers those
 * prefixes, scans each target ontology's own axioms with imports excluded, and returns one
 * RemoveAxiom per foreign declaration.
 */
package org.drasalio.owlpod.tasks
import grizzled.slf4j.Logging
import org.drasalio.owlpod.TaskContext
import org.semanticweb.owlapi.model._
import org.semanticweb.owlapi.model.parameters.Imports

import scala.compat.java8.OptionConverters._
import scala.compat.java8.StreamConverters._
import scala.util.Try

case class RemoveExternalDeclarations(namespaceWhitelist: Set[IRI] = Set.empty)
  extends RefactoringTask with Logging {

  override def execute(context: TaskContext): Try[RefactoringResult] = Try {
    val ownedNamespaces = for {
      ont <- context.targetOntologies
      ontIRI = ont.getOntologyID.getOntologyIRI.asScala
      versionIRI = ont.getOntologyID.getVersionIRI.asScala
      // Appending both Options yields zero to two IRIs, so an anonymous ontology adds no prefix.
      namespace <- Seq() ++ ontIRI ++ versionIRI
    } yield namespace

    val removals = for {
      ont <- context.targetOntologies.toSeq
      foreignDecl <- foreignDeclarations(ont, ownedNamespaces ++ namespaceWhitelist)
    } yield new RemoveAxiom(ont, foreignDecl)

    Right(removals)
  }

  def foreignDeclarations(ont: OWLOntology, namespaceWhitelist: Set[IRI]) = {

    // declarations of entities without an IRI are treated as whitelisted
    def isWhitelisted(decl: OWLDeclarationAxiom) =
      Option(decl.getEntity.getIRI).fold(true) { entityIRI =>
        namespaceWhitelist.exists( whiteListPrefix => entityIRI.toString startsWith whiteListPrefix.toString)
      }

    ont.axioms(Imports.EXCLUDED).toScala[Stream]
      .filter(axiom => axiom match {
        case declaration: OWLDeclarationAxiom =>
          val isForeign = !isWhitelisted(declaration)
          if (isForeign)
            debug(s"deleting foreign declaration: '${axiom.toString}'")
          isForeign
        case _ =>
          false
    })
  }
}
