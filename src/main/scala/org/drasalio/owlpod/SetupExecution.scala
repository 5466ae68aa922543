/*
 * Runs one configured ontology pipeline in fixed stages: preprocess documents, load them into a
 * shared OWL API manager, check, refactor, check again, then (for curation setups) serialise and
 * postprocess, and finally run publication tasks. Most stages are lazy vals that pair each item
 * with a Try, split the pairs with sortBySuccess into order-keeping failed and successful maps,
 * and hand them to the reporter. After each stage the execution policy may abort, which ends the
 * run with a Failure. Refactoring changes are applied to the same manager that serialisation later
 * saves from, so stage order matters. run always calls cleanUp afterwards.
 */
package org.drasalio.owlpod

import better.files.File
import grizzled.slf4j.Logging
import org.drasalio.owlpod.config._
import org.drasalio.owlpod.execution.ExecutionPolicy
import org.drasalio.owlpod.postprocessing.Postprocessor
import org.drasalio.owlpod.preprocessing.Preprocessor
import org.drasalio.owlpod.reporting.Reporter
import org.drasalio.owlpod.serialisation.SerialisationInfo
import org.drasalio.owlpod.serialisation.outputconfigs.{MultipleFormats, TargetDirectory}
import org.drasalio.owlpod.tasks._
import org.drasalio.owlpod.util._
import org.scalactic.Requirements._
import org.scalactic.TypeCheckedTripleEquals._
import org.semanticweb.owlapi.apibinding.OWLManager
import org.semanticweb.owlapi.model._
import org.semanticweb.owlapi.model.parameters.ChangeApplied
import org.semanticweb.owlapi.rio.{AbstractRioParserFactory, AbstractRioStorerFactory, RioNTriplesParserFactory, RioNTriplesStorerFactory, RioRDFaParserFactory}
import scalaz.NonEmptyList

import scala.collection.immutable.ListMap
import scala.collection.convert.wrapAll._
import scala.collection.convert.decorateAll._
import scala.util.{Failure, Success, Try}

class SetupExecution(setup: OwlPodSetup,
                     reporter: Reporter,
                     execPolicy: ExecutionPolicy) extends Logging {

  /**
   * Builds a new manager with the setup's IRI mappers, then replaces its parser and storer
   * registries with filtered copies; TaskContext also receives this method as a factory for
   * separate managers.
   */
  def createOntologyManager: OWLOntologyManager = {
    val om = OWLManager.createOWLOntologyManager
    setup.iriMappings.foreach(im => om.getIRIMappers.add(List(im)))
    // of the Rio parsers, only the N-Triples one is kept
    val filteredParsers = om.getOntologyParsers.filter( parserFactory => parserFactory match {
      // The N-Triples case must come before the abstract Rio case, which would otherwise also
      // match it; any non-Rio factory falls through to the last case and is kept.
      case _: RioNTriplesParserFactory => true
      case _: RioRDFaParserFactory => false
      case _: AbstractRioParserFactory => false
      case _ => true
    })
    om.getOntologyParsers.set(filteredParsers.asJava)
    // of the Rio storers, only the N-Triples one is kept
    val filteredStorers = om.getOntologyStorers.filter( storerFactory => storerFactory match {
      case _: RioNTriplesStorerFactory => true
      case _: AbstractRioStorerFactory => false
      case _ => true
    })
    om.getOntologyStorers.set(filteredStorers.asJava)
    om
  }
  /**
   * Built once and shared by loading, checks, refactorings and serialisation.
   */
  lazy val ontMan: OWLOntologyManager = createOntologyManager
  lazy val dataFactory: OWLDataFactory = OWLManager.getOWLDataFactory

  /**
   * Line endings are normalised before any preprocessor runs; the returned files seed both sides
   * of the preprocessing map.
   */
  lazy val newLinedOntologyDocs: Seq[File] = setup.ontDocSets.flatMap(
    docSet => docSet.documents.map(
      doc => doc.ensureUnixNewlines()
    )
  )

  /**
   * Folds the preprocessors in order, each getting the current version of every document. Example:
   * pp1 writes temp t1 for a.owl, so a.owl maps to t1; pp2 then reports NoAlterations(t1), so
   * a.owl stays on t1. A failed preprocessor leaves the map unchanged, and only its failure is
   * recorded.
   */
  lazy val (preprocessedDocsMap, preprocessingResults) = {
    // maps each original document to its latest preprocessed version
    val (preprocessedInputsMap, attempts) = setup.preprocessors.foldLeft(
      (newLinedOntologyDocs.map(doc => doc -> doc/*original*/).toMap, Seq.empty[(Preprocessor, Try[Set[ProcessingOperationInfo]])])
    ) { case ((origPPDocMap, results), pp) =>
      val execRes = pp.execute(origPPDocMap.values.toSet)
      // Inverse lookup from a current version back to its original; origDocPath throws if a
      // preprocessor reports a file that is not a current version.
      val ppOrigDocMap: Map[File, File] = origPPDocMap.map(_.swap)
      def origDocPath(ppInputpath: File) = { ppOrigDocMap(ppInputpath) }
      val updatedOrigPPDocMap = execRes match {
        case Failure(_) => origPPDocMap
        case Success(procInfos) => Map[File, File]() ++ procInfos.map {
          case NoAlterations(prev) =>
            (origDocPath(prev) -> prev).tap(_ => require(prev === origPPDocMap(origDocPath(prev))))
          case WroteToTempFile(prev, newTemp) =>
            (origDocPath(prev) -> newTemp).tap(_ => require(prev === origPPDocMap(origDocPath(prev))))
        }
      }
      // Every original must keep an entry; a preprocessor reporting on fewer documents makes this
      // require throw outside any Try.
      require(updatedOrigPPDocMap.keySet === origPPDocMap.keySet)
      (updatedOrigPPDocMap, results :+ (pp -> execRes))
    }
    val (failed, successful) = sortBySuccess(attempts)
    (preprocessedInputsMap, PreprocessingResults(ListMap() ++ failed, ListMap() ++ successful))
  }

  def ontologyLoadLocation(origDoc: File): Unit = {
  }

  /**
   * Loads each original's preprocessed version and pairs it with the original file, which later
   * decides output targets. If an ontology with the same ID is already loaded, that one is reused,
   * so duplicate IDs yield repeated entries; any other load error is rethrown by get.
   */
  lazy val sourceOntologiesWithLocation: Seq[(OWLOntology, File)] = setup.ontDocSets.flatMap(
    docSet => docSet.documents.map{ doc =>
      val preProcessedDoc = preprocessedDocsMap(doc)
      preProcessedDoc.ensureUnixNewlines()
      val ont = Try(ontMan.loadOntologyFromOntologyDocument(preProcessedDoc.toJava)
      ).recoverWith{case e: OWLOntologyAlreadyExistsException => Success(ontMan.getOntology(e.getOntologyID))}
      ont.get -> doc
    }
  )

  /**
   * Keeps only IDs produced by more than one entry, e.g. a.owl and b.owl declaring the same ID
   * give id -> Set(a.owl, b.owl).
   */
  lazy val sourceAmbiguities: Map[OWLOntologyID, Set[File]] = {
    val idDuplicates = sourceOntologiesWithLocation.groupBy(
      _._1.getOntologyID
    ).filter(_._2.size > 1)
    idDuplicates.map{
      case (id, xs) => id -> xs.map(_._2).toSet
    }
  }
  lazy val sourceOntologies: Set[OWLOntology] = sourceOntologiesWithLocation.map(_._1).toSet
  lazy val groupedTasks: Map[TaskType.Value, Seq[Task]] = setup.tasks.groupBy(task => task.taskType)
  lazy val taskContext = TaskContext(ontMan, sourceOntologies, () => createOntologyManager)

  /**
   * Keeps input order in both halves, so the ListMaps built from them list tasks in configured
   * order.
   */
  def sortBySuccess[T,R](resultPairs: Iterable[(T, Try[R])]): (Seq[(T, Throwable)], Seq[(T, R)]) = {
    val failed: Seq[(T, Throwable)] = resultPairs.collect{case (t: T, Failure(e)) => t -> e}.toSeq
    val successful: Seq[(T, R)] = resultPairs.collect{case (t, Success(v)) => t -> v}.toSeq
    (failed, successful)
  }

  /**
   * Runs twice, and each call re-executes every check against the manager's current state. A check
   * that throws becomes a violation carrying its message, listed after the regular violations.
   */
  protected def runChecks: CheckResults = {
    val checkAttempts: Seq[(CheckTask, Try[Either[Violations, CheckWarnings]])] = groupedTasks.get(TaskType.CheckTask).fold(
      Seq.empty[(CheckTask, Try[Either[Violations, CheckWarnings]])]
    )(_.map {
      case ct: CheckTask => ct -> ct.execute(taskContext)
    })
    val (failed, successful): (Seq[(CheckTask, Throwable)], Seq[(CheckTask, Either[Violations, CheckWarnings])]) = sortBySuccess(checkAttempts)
    val violations: ListMap[CheckTask, Violations] = ListMap[CheckTask, Violations]() ++ successful.collect { case (ct: CheckTask, Left(v)) => (ct, v) } ++
      failed.map { case (ct, e) => ct -> Seq(OWLViolation(s"check failed with '${e.getMessage}'", Seq())) }
    val passed: ListMap[CheckTask, CheckWarnings] = ListMap() ++ successful.collect { case (ct: CheckTask, Right(r)) => (ct, r) }
    CheckResults(violations, passed)
  }

  protected lazy val refactoringResults: RefactoringResults = {
    val attempts: Seq[(RefactoringTask, Try[Either[Warnings, Seq[OWLOntologyChange]]])] = groupedTasks.get(TaskType.RefactoringTask).fold(
      Seq.empty[(RefactoringTask, Try[Either[Warnings, Seq[OWLOntologyChange]]])]
    )(_.map {
      // Changes are applied as soon as a task succeeds, so later refactorings and the
      // post-refactoring checks see them; an UNSUCCESSFULLY result throws inside the Try and turns
      // the task into a failure.
      case rt: RefactoringTask => rt -> rt.execute(taskContext).flatMap(rr => Try{
        rr match {
          case Right(changes) =>
            assert(ontMan.applyChanges(changes:_*) != ChangeApplied.UNSUCCESSFULLY, "changes applied unsuccessfully")
            rr
          case Left(_) => rr
        }
      })
    })
    val (failed, successful): (Seq[(RefactoringTask, Throwable)], Seq[(RefactoringTask, Either[Warnings, Seq[OWLOntologyChange]])]) = sortBySuccess(attempts)
    RefactoringResults(ListMap() ++ failed, ListMap() ++ successful)
  }

  /**
   * Only publication setups get a temp directory; it is also deleted explicitly in cleanUp.
   */
  protected lazy val publicationSerialisationTempDir: Option[File] = setup match {
    case _: PublicationSetup => Some(File.newTemporaryDirectory("owlpod-publication-temp").deleteOnExit())
    case _ => None
  }

  protected lazy val serialisationResults: SerialisationResults = {

    val outputConfig = setup match {
      case cs: CurationSetup => cs.outputConfig
      case ps: PublicationSetup =>
        // Publication setups always write N-Triples into the temp directory, overwriting.
        MultipleFormats(Set(org.drasalio.owlpod.serialisation.OWLFormat.NTriples), TargetDirectory(publicationSerialisationTempDir.get.pathAsString), overwriteExisting = true)
    }

    // One attempt per ontology and target, since a source can map to several target formats.
    val attempts: Seq[(SerialisationInfo, Try[Any])] = for {
      (ont, sourceLoc) <- sourceOntologiesWithLocation
      sourceFormat = taskContext.ontologyManager.getOntologyFormat(ont)
      (targetLoc, targetFormat) <- outputConfig.targetLocations(sourceLoc, sourceFormat)
    } yield SerialisationInfo(ont, targetFormat, targetLoc) -> Try {
      // A skipped existing target still counts as a successful serialisation.
      if (targetLoc.exists && !outputConfig.overwriteExisting)
        warn(s"skipping to write serialisation of ontology ${ont.getOntologyID} to $targetLoc since " +
          "a file or directory already exists there")
      else {
        // A directory at the target path is removed so the file can be written there.
        if (targetLoc.isDirectory) targetLoc.delete()
        // Undeclared entities get declarations added unless skipUndeclared is set.
        targetFormat.setAddMissingTypes(!outputConfig.skipUndeclared)
        ontMan.saveOntology(ont, targetFormat, IRI.create(targetLoc.uri))
        // Saved output is normalised to Unix newlines as well.
        targetLoc.ensureUnixNewlines(inputMightAlreadyBeUnixed = false)
      }
    }

    val (failed, successful): (Seq[(SerialisationInfo, Throwable)], Seq[(SerialisationInfo, Any)]) = sortBySuccess(attempts)
    SerialisationResults(ListMap() ++ failed, successful.map(_._1).toList)
  }

  protected lazy val postprocessingResults: PostprocessingResults = setup match {
    case cs: CurationSetup =>
      // Postprocessors see only ontologies with at least one successful serialisation. Publication
      // setups throw here, so runInternal forces this only for curation setups.
      val successfullySerialised: Set[OWLOntology] = serialisationResults.successful.map { case SerialisationInfo(ont, _, _) => ont }.toSet
      val onlySuccessfulSerialisationContext = taskContext.copy(targetOntologies = successfullySerialised)
      val attempts: Seq[(Postprocessor, Try[Seq[(SerialisationInfo, Seq[PostProcessingWarning])]])] = cs.postprocessors.map(pp =>
        pp -> pp.execute(onlySuccessfulSerialisationContext, serialisationResults.successful)
      )
      val (failed, successful): (Seq[(Postprocessor, Throwable)], Seq[(Postprocessor, Seq[(SerialisationInfo, Seq[PostProcessingWarning])])]) = sortBySuccess(attempts)
      PostprocessingResults(ListMap() ++ failed, ListMap() ++ successful)
    case ps: PublicationSetup => throw new UnsupportedOperationException
  }

  protected lazy val publicationResults: PublicationResults = {

    // For publication setups these are the N-Triples files in the temp directory.
    val outputs = serialisationResults.successful.toSet

    val attempts: Seq[(PublicationTask, Try[PublicationTask])] = groupedTasks.get(TaskType.PublicationTask).fold(
      Seq.empty[(PublicationTask, Try[PublicationTask])]
    )(tasks => tasks.map {
      // The task's own result is dropped; only success or failure is kept.
      case pt: PublicationTask => pt -> pt.execute(taskContext, outputs).map(_ => pt)
    })
    val (failed, successful): (Seq[(PublicationTask, Throwable)], Seq[(PublicationTask, PublicationTask)]) = sortBySuccess(attempts)
    PublicationResults(ListMap() ++ failed, Set() ++ successful.map(_._1))
  }

  /**
   * postRefactor defaults to true; only the pre-refactoring checks pass false.
   */
  def checkForAbort(results: StepResults, postRefactor: Boolean = true): Try[StepResults] = {
    abortReasonsToTry(execPolicy.shouldStop(results, postRefactor), results)
  }

  /**
   * No reasons give Success(successValue); otherwise a Failure wraps the setup and the reasons.
   */
  def abortReasonsToTry[T](reasons: Option[NonEmptyList[AbortReasonStr]], successValue: T): Try[T] = {
    reasons.fold[Try[T]](
      Success(successValue)
    ){r =>
      Failure(ExecutionAbortedError(setup, r))
    }
  }

  /**
   * finally makes sure the temp directory is removed even when a stage throws.
   */
  def run(): Try[OwlPodSetup] = {
    try {
      runInternal()
    } finally {
      cleanUp()
    }
  }

  protected def runInternal(): Try[OwlPodSetup] = {

    debug(setup.ontDocSets)

    info(s"running pre-processors on ontology documents for setup ${setup.name}")
    reporter.preprocessingResults(preprocessingResults)
    // return inside the closure leaves runInternal, so the first abort skips all later stages.
    checkForAbort(preprocessingResults).failed.foreach(err => return Failure(err))

    info(s"loading ontology inputs for setup ${setup.name}")
    // Evaluating sourceAmbiguities forces loading of all ontologies; the policy is consulted only
    // when duplicates exist.
    if (sourceAmbiguities.nonEmpty) execPolicy.shouldStop(OntologySourceAmbiguities(Map() ++ sourceAmbiguities)).foreach(
      reasons => return abortReasonsToTry(Some(reasons), setup)
    )

    info(s"running pre-refactoring checks for setup ${setup.name}")
    // refactoringResults is still unforced here, so these checks see the unrefactored ontologies.
    val preRefactoringChecks = runChecks
    reporter.checkResults(preRefactoringChecks)
    checkForAbort(preRefactoringChecks, postRefactor = false).failed.foreach(err => return Failure(err))

    info(s"running refactorings for setup ${setup.name}")
    reporter.refactoringResults(refactoringResults)
    checkForAbort(refactoringResults).failed.foreach(err => return Failure(err))

    info(s"running post-refactoring checks for setup ${setup.name}")
    val postRefactoringChecks = runChecks
    reporter.checkResults(postRefactoringChecks, postRefactor = true)
    checkForAbort(postRefactoringChecks).failed.foreach(err => return Failure(err))

    setup match {
      case cs: CurationSetup =>
        info(s"serialising processed ontologies for setup ${cs.name}")
        reporter.serialisationResults(serialisationResults)
        execPolicy.shouldStop(serialisationResults).foreach(
          reasons => return abortReasonsToTry(Some(reasons), cs)
        )
        // cleanup
        if (serialisationResults.failed.nonEmpty) {
          debug(s"cleaning targets for failed serialisations")
          serialisationResults.failed.foreach{case (SerialisationInfo(_, _, targetLoc), _) =>
            if (targetLoc.isRegularFile) targetLoc.delete() // could also be a directory, don't delete those here
          }
        }

        info(s"postprocessing serialisations for setup ${cs.name}")
        reporter.postprocessingResults(postprocessingResults)
        execPolicy.shouldStop(postprocessingResults).foreach(
          reasons => return abortReasonsToTry(Some(reasons), cs)
        )

      // Publication setups skip this block; their serialisation is forced later through
      // publicationResults.
      case ps: config.PublicationSetup =>
    }

    info(s"running publication tasks for setup ${setup.name}")
    reporter.publicationResults(publicationResults)
    execPolicy.shouldStop(publicationResults).foreach(
      reasons => return abortReasonsToTry(Some(reasons), setup)
    )

    Success(setup)
  }

  protected def cleanUp(): Unit = {
    // For a publication setup this forces the lazy val if it was never used, creating the
    // directory and then deleting it; IO errors are swallowed so cleanup does not replace the
    // run's outcome.
    publicationSerialisationTempDir.foreach(_.delete(swallowIOExceptions = true))
  }
}
