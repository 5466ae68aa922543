/*
 * Helpers for the tests. They build small Turtle ontologies under the example.org namespace, write
 * them to temporary directories and wrap them in curation setups that SetupExecution runs, by
 * default with a permissive policy and a recording reporter. Tests can load a written document
 * back through the OWL API with missing imports ignored, then compare its axiom strings with those
 * built by subClassOf and classAssertion. The task doubles record what they saw in mutable
 * buffers, which tests inspect after a run.
 */
package org.drasalio.owlpod

import java.io.{ByteArrayOutputStream, PrintStream}

import better.files.File
import org.drasalio.owlpod.config._
import org.drasalio.owlpod.execution.{ExecutionPolicy, PermissivePolicy}
import org.drasalio.owlpod.reporting.Reporter
import org.drasalio.owlpod.serialisation.SerialisationInfo
import org.drasalio.owlpod.tasks._
import org.semanticweb.owlapi.apibinding.OWLManager
import org.semanticweb.owlapi.model._
import org.semanticweb.owlapi.model.MissingImportHandlingStrategy.SILENT
import org.semanticweb.owlapi.util.SimpleIRIMapper

import scala.collection.mutable.ListBuffer
import scala.util.{Failure, Success, Try}

/** helpers shared by the tests */
object TestSupport {

  val ex = "http://example.org/"

  /**
   * The directory is deleted when the JVM exits, so tests need no cleanup.
   */
  def tempDir(): File = File.newTemporaryDirectory("owlpod-test-").deleteOnExit()

  /** a Turtle ontology document `http://example.org/NAME` with prefix `:` for its namespace */
  def turtleOnt(name: String, body: String = "", imports: Seq[String] = Seq()): String =
    s"""@prefix : <$ex$name#> .
       |@prefix owl: <http://www.w3.org/2002/07/owl#> .
       |@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .
       |<$ex$name> a owl:Ontology ${imports.map(i => s"; owl:imports <$ex$i> ").mkString} .
       |$body
       |""".stripMargin

  /**
   * Creates the file if needed, replaces its whole content and returns the file.
   */
  def write(dir: File, fileName: String, content: String): File = (dir / fileName).createIfNotExists().overwrite(content)

  /**
   * Resolves the ontology IRI ex + ontName to the local document, so an owl:imports of that name
   * can load from disk.
   */
  def mapping(ontName: String, doc: File): OWLOntologyIRIMapper = new SimpleIRIMapper(IRI.create(ex + ontName), IRI.create(doc.uri))

  def curation(docs: Seq[File], out: OutputConfig, tasks: Seq[Task] = Seq(), name: String = "curation"): CurationSetup =
    CurationSetup(name, Seq(OntologyDocumentSet(docs)), out, tasks)

  /**
   * Each call gets a fresh RecordingReporter by default, so a test that inspects steps must pass
   * its own.
   */
  def run(setup: OwlPodSetup, policy: ExecutionPolicy = PermissivePolicy, reporter: Reporter = new RecordingReporter): Try[OwlPodSetup] =
    new SetupExecution(setup, reporter, policy).run()

  /** loads a document alone: imports of example.org IRIs are missing, silently */
  def load(doc: File): OWLOntology = {
    val man = OWLManager.createOWLOntologyManager
    // With SILENT, unresolvable imports don't throw and the result holds only the document's own
    // axioms.
    man.setOntologyLoaderConfiguration(man.getOntologyLoaderConfiguration.setMissingImportHandlingStrategy(SILENT))
    man.loadOntologyFromOntologyDocument(doc.toJava)
  }

  def axiomStrings(doc: File): Set[String] = {
    import scala.collection.JavaConverters._
    // Axioms print in functional style, the form that subClassOf and classAssertion build for
    // direct comparison.
    load(doc).getAxioms().asScala.map(_.toString).toSet
  }

  def subClassOf(ns: String, sub: String, sup: String): String = s"SubClassOf(<$ex$ns#$sub> <$ex$ns#$sup>)"
  def classAssertion(ns: String, cls: String, ind: String): String = s"ClassAssertion(<$ex$ns#$cls> <$ex$ns#$ind>)"

  /** what standard error receives while `block` runs; slf4j-simple logs there */
  def capturedErr(block: => Any): String = {
    val sink = new ByteArrayOutputStream()
    val orig = System.err
    System.setErr(new PrintStream(sink, true))
    // finally restores the original stream even if block throws; the exception then propagates and
    // nothing is returned.
    try block finally System.setErr(orig)
    sink.toString
  }

  /** records every step result it receives, in order */
  class RecordingReporter extends Reporter {
    val steps: ListBuffer[StepResults] = ListBuffer()
    override def preprocessingResults(results: PreprocessingResults): Unit = steps += results
    /**
     * postRefactor is ignored, so checks before and after refactoring are told apart only by their
     * position in steps.
     */
    override def checkResults(results: CheckResults, postRefactor: Boolean = false): Unit = steps += results
    override def refactoringResults(results: RefactoringResults): Unit = steps += results
    override def serialisationResults(results: SerialisationResults): Unit = steps += results
    override def postprocessingResults(results: PostprocessingResults): Unit = steps += results
    override def publicationResults(results: PublicationResults): Unit = steps += results
    /**
     * .get throws NoSuchElementException when no refactoring step was reported.
     */
    def refactorings: RefactoringResults = steps.collectFirst { case r: RefactoringResults => r }.get
  }

  case class FailingRefactoring(message: String) extends RefactoringTask {
    /**
     * Always fails, so tests can exercise how a failing refactoring is handled.
     */
    override def execute(context: TaskContext): Try[RefactoringResult] = Failure(new RuntimeException(message))
  }

  /** a check that counts each target ontology's axioms, or finds a violation when asked to */
  case class CountingCheck(violate: Boolean = false) extends CheckTask {
    /**
     * Gets one entry per target ontology on each execution, accumulating across runs of the same
     * instance.
     */
    val counts: ListBuffer[Int] = ListBuffer()
    override def execute(context: TaskContext): Try[Either[Violations, CheckWarnings]] = Try {
      counts ++= context.targetOntologies.toSeq.map(_.getAxiomCount())
      // Left carries a single violation with no details; Right carries empty warning text.
      if (violate) Left(Seq(OWLViolation("violated", Seq()))) else Right("")
    }
  }

  /** a publication task that keeps the outputs it was handed, and whether their files existed */
  case class RecordingPublication(name: String = "recording") extends PublicationTask {
    override type ResultType = Unit
    val received: ListBuffer[(SerialisationInfo, Boolean)] = ListBuffer()
    override def execute(context: TaskContext, outputs: Set[SerialisationInfo]): Try[Unit] =
      // Existence is checked when publication runs, showing whether serialisation had already
      // written each file.
      Success(received ++= outputs.map(si => si -> si.location.exists))
  }
}
