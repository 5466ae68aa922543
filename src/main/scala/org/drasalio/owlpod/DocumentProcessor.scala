package org.drasalio.owlpod

import better.files.File

// processors (ie steps of the Pipeline) should either work 'in-place' on the Original file or if they need to create one or more temporary files they can use this function.
trait DocumentProcessor {

  def processorTypeDesc: String
  def processorName: String = getClass.getSimpleName

  def temporaryTarget(origFile: File): File = {
    val tempPrefix = s"owlpod-$processorTypeDesc-$processorName-${origFile.nameWithoutExtension}"
    // Files without an extension get an empty suffix, so the temporary file only keeps an ending
    // when the original has one.
    val extension = origFile.extension.getOrElse("")
    File.newTemporaryFile(tempPrefix, extension)
  }

}
