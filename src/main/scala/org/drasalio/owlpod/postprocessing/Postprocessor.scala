package org.drasalio.owlpod.postprocessing

import better.files.File
import org.drasalio.owlpod.{DocumentProcessor, PostProcessingWarning, TaskContext}
import org.drasalio.owlpod.serialisation.SerialisationInfo

import scala.util.Try

/** processes the serialisations that a curation setup wrote */
trait Postprocessor extends DocumentProcessor {

  override def processorTypeDesc: String = "postprocessor"

  /** writes the processed version of `serialisation` to `tempTarget` */
  def postprocess(context: TaskContext, serialisation: SerialisationInfo, tempTarget: File): Try[SerialisationInfo]

  /**
    * postprocesses each serialisation into a temporary file, which then replaces the serialisation's file.
    * The first failure fails the whole step.
    */
  def execute(context: TaskContext, serialisations: Seq[SerialisationInfo]): Try[Seq[(SerialisationInfo, Seq[PostProcessingWarning])]] = Try {
    serialisations.map { serialisation =>
      val tempTarget = temporaryTarget(serialisation.location)
      val processed = postprocess(context, serialisation, tempTarget).get
      tempTarget.moveTo(serialisation.location)(File.CopyOptions(overwrite = true))
      processed -> Seq.empty[PostProcessingWarning]
    }
  }
}
