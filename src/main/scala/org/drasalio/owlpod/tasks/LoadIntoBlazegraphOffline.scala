/*
 * Runs Blazegraph's DataLoader as a separate java process for each group of documents sharing a
 * target graph, writing into the given journal file. execute groups the outputs, invokes the
 * loader for each group in order, stops at the first failure and returns it, and otherwise joins
 * every run's last output line with blank lines.
 */
package org.drasalio.owlpod.tasks

import better.files.File
import grizzled.slf4j.Logging
import org.drasalio.owlpod.serialisation.SerialisationInfo
import org.drasalio.owlpod.util.nl
import org.drasalio.owlpod.TaskContext

import scala.sys.process._
import scala.util.{Success, Try}

/**
 * Loads documents into a Blazegraph journal file using the [[com.bigdata.rdf.store.DataLoader]] of the given Blazegraph jar.
 */
case class LoadIntoBlazegraphOffline(
  targetBGNamespace: String,
  config: BlazeGraphImportConfig,
  blazeGraphJar: File,
  journalFile: File,
) extends PublicationTask with BlazeGraphLoadingOps with Logging {
  override type ResultType = String

  /**
   * Lazy, so the offline configuration is only built when the first loader invocation needs its
   * properties file.
   */
  lazy val offlineConfig = config.asOfflineConfig(journalFile)

  def loaderInvocation(dtg: DocumentsToNamedGraph): Try[String] = Try {
    val defaultGraphArg: Seq[String] = config match {
      // Quad imports name a default graph, using the config's fallback graph when the group has no
      // target graph.
      case quads: ImportConfig.NoInferenceQuads => Seq("-defaultGraph", dtg.targetGraph.getOrElse(quads.fallbackGraph))
      case _: BlazeGraphImportConfig => Seq.empty
    }

    val loaderArgs: Seq[String] = (Seq() ++
      (if (config.bulkInference) Some("-closure") else None) ++
      defaultGraphArg :+
      "-verbose" :+
      "-namespace" :+ targetBGNamespace :+
      offlineConfig.configPropertiesTempFile.pathAsString) ++
      dtg.docs.map(_.pathAsString)

    trace("loader args:" + loaderArgs)

    // lineStream raises an error on a nonzero exit once fully read, and Try captures it; last
    // forces the whole stream.
    val soutStream = Seq("java", "-cp", blazeGraphJar.pathAsString, "com.bigdata.rdf.store.DataLoader")
      .++(loaderArgs).lineStream
    if (isTraceEnabled)
      soutStream.foreach(trace(_))
    soutStream
      .last // the last line of the loader's output
  }

  override def execute(context: TaskContext, outputs: Set[SerialisationInfo]): Try[String] = {
    // lazily evaluated: loading stops at the first failed attempt
    val loadAttepmts = {
      documentsWithTargetGraphs(outputs).toStream
        .map(loaderInvocation)
    }
    // The Stream memoizes results, so find runs loaders only up to the first failure and the
    // success mapping reuses them without rerunning processes.
    loadAttepmts.find(_.isFailure)
      .getOrElse { // All load attempts were successful.
        val combinedSuccessMessages = loadAttepmts
          .map { case Success(msg) => msg }
          .mkString(s"$nl$nl")
        Success(combinedSuccessMessages)
      }
  }
}
