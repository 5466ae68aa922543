package org.drasalio.owlpod.preprocessing

import better.files.File
import org.drasalio.owlpod.{DocumentProcessor, ProcessingOperationInfo}

import scala.util.Try

/** processes ontology documents before they are loaded */
trait Preprocessor extends DocumentProcessor {

  override def processorTypeDesc: String = "preprocessor"

  def preprocess(ontInputDoc: File): Try[ProcessingOperationInfo]

  /** preprocesses every document; the first failure fails the whole step */
  def execute(ontInputDocs: Set[File]): Try[Set[ProcessingOperationInfo]] = Try {
    ontInputDocs.map(doc => preprocess(doc).get)
  }
}
