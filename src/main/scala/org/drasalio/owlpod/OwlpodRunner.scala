/*
 * Runs every setup, using its own reporter and execution policy or else the shared defaults, then
 * logs the names of setups that succeeded and those that failed.
 */
package org.drasalio.owlpod

import grizzled.slf4j.Logging
import org.drasalio.owlpod.config.{SetupDefaults, OwlPodSetup}

trait OwlpodRunner extends Logging {
  def setups: Seq[OwlPodSetup]

  def defaults: SetupDefaults

  def runSetups(): Unit = {
    // Results are grouped by run().isSuccess into true and false buckets.
    val groupedResults = setups.map { setup =>
      val effectiveReporter = setup.reporter.getOrElse(defaults.reporter)
      val effectiveExecutionPolicy = setup.executionPolicy.getOrElse(defaults.executionPolicy)
      val execution = new SetupExecution(setup, effectiveReporter, effectiveExecutionPolicy)
      setup -> execution.run()
    }.groupBy(_._2.isSuccess)

    // A bucket is missing when no setup had that outcome, hence the empty fallback.
    val successful = groupedResults.getOrElse(true, Seq.empty)
    val failed = groupedResults.getOrElse(false, Seq.empty)

    if (successful.nonEmpty) {
      info(s"${successful.size} setups ran successfully: " + successful.map(_._1.name).mkString(", "))
    }
    if (failed.nonEmpty) {
      info(s"${failed.size} setups failed: " + failed.map(_._1.name).mkString(", "))
    }

  }

}
