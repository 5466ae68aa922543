package org.drasalio.owlpod.examples

import better.files.File
import org.drasalio.owlpod.OwlpodRunner
import org.drasalio.owlpod.config.{CurationSetup, OntologyDocumentSet, SetupDefaults}
import org.drasalio.owlpod.execution.PermissivePolicy
import org.drasalio.owlpod.postprocessing.NormalizeBlankLinesForTurtle
import org.drasalio.owlpod.reporting.LoggingReporter
import org.drasalio.owlpod.serialisation.OWLFormat
import org.drasalio.owlpod.serialisation.outputconfigs.{AddFilenameInfix, MultipleFormats}
import org.drasalio.owlpod.tasks.{AddInferences, RemoveExternalDeclarations}

/**
  * curates the ontology documents given as arguments: removes declarations of external entities, adds inferences
  * and writes each result as Turtle beside its source, e.g. `onto.ttl` to `onto.curated.ttl`.
  */
object CurateOntologies extends OwlpodRunner with App {

  override def setups = Seq(CurationSetup(
    name = "curate",
    ontDocSets = Seq(OntologyDocumentSet(args.map(File(_)))),
    outputConfig = MultipleFormats(Set(OWLFormat.Turtle), AddFilenameInfix("curated"),
      postprocessors = Seq(NormalizeBlankLinesForTurtle), overwriteExisting = true),
    tasks = Seq(RemoveExternalDeclarations(), AddInferences())
  ))

  override def defaults = SetupDefaults(LoggingReporter, PermissivePolicy)

  runSetups()
}
