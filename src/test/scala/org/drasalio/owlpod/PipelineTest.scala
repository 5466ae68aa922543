/*
 * Drives whole setups through the shared `run` and `curation` helpers. The tests cover loading,
 * preprocessing, checks, refactorings, serialisation, postprocessing and publication, as well as
 * the runner, the execution policies, the output configs and several postprocessors, refactorings
 * and storers. Each test writes documents to a temporary directory, runs a setup, and then
 * inspects the written files, a recording reporter's steps, captured stderr, or what a recording
 * task received. `AddCat` is the refactoring used wherever a test needs a visible change.
 */
package org.drasalio.owlpod

import better.files.File
import org.drasalio.owlpod.TestSupport._
import org.drasalio.owlpod.config._
import org.drasalio.owlpod.execution.{FailOnEverythingPolicy, PermissivePolicy}
import org.drasalio.owlpod.postprocessing.{NormalizeBlankLinesForTurtle, Postprocessor}
import org.drasalio.owlpod.preprocessing.AddImports
import org.drasalio.owlpod.serialisation.{OWLFormat, SerialisationInfo}
import org.drasalio.owlpod.serialisation.outputconfigs._
import org.drasalio.owlpod.tasks._
import org.drasalio.owlpod.util.owl.df
import org.junit.Assert._
import org.junit.Test
import org.semanticweb.owlapi.apibinding.OWLManager
import org.drasalio.owlpod.serialisation.util.{NoCommentsRDFXMLStorerFactory, NoCommentsTurtleStorerFactory}
import org.semanticweb.owlapi.formats.{NTriplesDocumentFormat, OWLXMLDocumentFormat, RDFXMLDocumentFormat, TurtleDocumentFormat}
import org.semanticweb.owlapi.io.{StringDocumentSource, StringDocumentTarget}
import org.semanticweb.owlapi.model.{AddAxiom, IRI}

import scala.compat.java8.StreamConverters._
import scala.util.Try

class PipelineTest {

  /**
   * The functional-syntax form of AddCat's axiom, as it appears among axiomStrings of an output
   * file.
   */
  val catDeclaration = s"Declaration(Class(<${ex}zoo#Cat>))"

  /** adds the declaration of zoo#Cat to every target ontology */
  object AddCat extends RefactoringTask {
    /**
     * Always succeeds and gives each target ontology the same declaration; only the Right branch
     * carries changes.
     */
    override def execute(context: TaskContext): Try[RefactoringResult] = Try(Right(context.targetOntologies.toSeq.map(ont =>
      new AddAxiom(ont, df.getOWLDeclarationAxiom(df.getOWLClass(IRI.create(ex + "zoo#Cat")))))))
  }

  @Test def curationSetupLoadsChecksRefactorsSerialisesPostprocessesAndPublishes(): Unit = {
    val dir = tempDir()
    val base = write(dir, "base.ttl", turtleOnt("base", ":Animal a owl:Class ."))
    // zoo imports base, and the mapping loads base from its local file.
    val zoo = write(dir, "zoo.ttl", turtleOnt("zoo", s":Lion a owl:Class ; rdfs:subClassOf <${ex}base#Animal> .", Seq("base")))
    val check = CountingCheck()
    val publication = RecordingPublication()
    // The check comes before AddCat and the publication after it; NormalizeBlankLinesForTurtle
    // postprocesses the Turtle output.
    val setup = curation(Seq(zoo), MultipleFormats(Set(OWLFormat.Turtle), AddFilenameInfix("out"), Seq(NormalizeBlankLinesForTurtle)),
      Seq(check, AddCat, publication)).copy(iriMappings = Seq(mapping("base", base)))

    assertTrue(run(setup).isSuccess)
    val out = dir / "zoo.out.ttl"
    // The check runs before and after the refactorings, and its second count is one higher because
    // of the one axiom AddCat added.
    assertEquals(List(check.counts.head, check.counts.head + 1), check.counts.toList)
    assertTrue(axiomStrings(out).contains(catDeclaration))
    val (published, existed) = publication.received.head
    // The publication task receives the written file and finds it on disk.
    assertEquals((out, true), (published.location, existed))
    // The published ontology still reaches base through its import, so its imports closure holds 2
    // ontologies.
    assertEquals(2, published.ontology.importsClosure.count)
  }

  /**
   * The first setup's own FailOnEverythingPolicy stops it at its failing refactoring, and it
   * reports to the default reporter. The second setup has its own reporter and takes the default
   * permissive policy.
   */
  @Test def runSetupsRunsEverySetupWithItsOwnReporterAndPolicyFirst(): Unit = {
    val doc = write(tempDir(), "a.ttl", turtleOnt("a"))
    val ownReporter, defaultReporter = new RecordingReporter
    val runner = new OwlpodRunner {
      override def setups = Seq(
        curation(Seq(doc), NoOutput, Seq(FailingRefactoring("boom")), "first").copy(executionPolicy = Some(FailOnEverythingPolicy)),
        curation(Seq(doc), NoOutput, name = "second").copy(reporter = Some(ownReporter)))
      override def defaults = SetupDefaults(defaultReporter, PermissivePolicy)
    }
    // runSetups writes its summary of succeeded and failed setups to stderr.
    val log = capturedErr(runner.runSetups())

    assertTrue(log, log.contains("1 setups ran successfully: second") && log.contains("1 setups failed: first"))
    // The second setup got as far as publication; the first stopped after its refactoring results.
    assertTrue(ownReporter.steps.last.isInstanceOf[PublicationResults])
    assertTrue(defaultReporter.steps.last.isInstanceOf[RefactoringResults])
  }

  @Test def publicationSetupHandsTemporaryNTriplesToTasksAndRemovesThem(): Unit = {
    val doc = write(tempDir(), "a.ttl", turtleOnt("a", ":A a owl:Class ."))
    val publication = RecordingPublication()
    assertTrue(run(PublicationSetup("publication", Seq(OntologyDocumentSet(Seq(doc))), Seq(publication))).isSuccess)

    val (serialisation, existed) = publication.received.head
    // A publication setup serialises N-Triples for its tasks even though the source is Turtle.
    assertTrue(existed && serialisation.format.isInstanceOf[NTriplesDocumentFormat])
    assertTrue(serialisation.location.name.endsWith(".nt"))
    // The temporary directory holding those files is deleted once the tasks have run.
    assertFalse(serialisation.location.parent.exists)
  }

  @Test def failOnEverythingPolicyAbortsBeforeLaterSteps(): Unit = {
    val dir = tempDir()
    val doc = write(dir, "a.ttl", turtleOnt("a"))
    val out = MultipleFormats(Set(OWLFormat.Turtle), AddFilenameInfix("out"))
    // Runs under FailOnEverythingPolicy and returns the abort message along with the steps
    // reported before the abort.
    def aborted(setup: CurationSetup): (String, Seq[StepResults]) = {
      val reporter = new RecordingReporter
      val err = run(setup, FailOnEverythingPolicy, reporter).failed.get
      assertTrue(err.isInstanceOf[ExecutionAbortedError])
      (err.getMessage, reporter.steps)
    }

    // A refactoring failure aborts after the single pre-refactoring check, so no output file is
    // written.
    val (refactoringAbort, refactoringSteps) = aborted(curation(Seq(doc), out, Seq(FailingRefactoring("boom"))))
    assertTrue(refactoringAbort, refactoringAbort.contains("FailingRefactoring(boom) failed with 'boom'"))
    assertEquals(1, refactoringSteps.count(_.isInstanceOf[CheckResults]))
    assertFalse((dir / "a.out.ttl").exists)

    // A violating check aborts before any refactoring result is reported.
    val (violationAbort, violationSteps) = aborted(curation(Seq(doc), out, Seq(CountingCheck(violate = true), AddCat)))
    assertTrue(violationAbort.endsWith("violations") && !violationSteps.exists(_.isInstanceOf[RefactoringResults]))

    // An exception thrown by a check is reported as a violation whose description holds the
    // message.
    val failingCheck = new CheckTask { override def execute(context: TaskContext) = Try(sys.error("unreadable")) }
    val (checkAbort, checkSteps) = aborted(curation(Seq(doc), out, Seq(failingCheck)))
    val reported = checkSteps.collectFirst { case c: CheckResults => c.violations(failingCheck).map(_.description) }.get
    assertTrue(checkAbort.endsWith("violations") && reported.exists(_.contains("unreadable")))

    // twin declares the same ontology IRI as a, so loading both is ambiguous and the setup aborts
    // before any check.
    val twin = write(dir, "twin.ttl", turtleOnt("a"))
    val (ambiguityAbort, ambiguitySteps) = aborted(curation(Seq(doc, twin), out))
    assertTrue(ambiguityAbort.endsWith("ambiguities") && !ambiguitySteps.exists(_.isInstanceOf[CheckResults]))

    // Under PermissivePolicy the same failing refactoring does not stop serialisation.
    assertTrue(run(curation(Seq(doc), out, Seq(FailingRefactoring("boom"))), PermissivePolicy).isSuccess)
    assertTrue((dir / "a.out.ttl").exists)
  }

  @Test def chainedAddImportsAddBothImportsInTurtleAndRdfXml(): Unit = {
    val dir = tempDir()
    val Seq(b, c) = Seq("b", "c").map(name => write(dir, s"$name.ttl", turtleOnt(name)))
    val turtle = write(dir, "t.ttl", turtleOnt("t"))
    val rdfXml = write(dir, "r.rdf",
      s"""<rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#" xmlns:owl="http://www.w3.org/2002/07/owl#">
         |  <owl:Ontology rdf:about="${ex}r"/>
         |</rdf:RDF>""".stripMargin)
    val functional = write(dir, "f.ofn", s"Ontology(<${ex}f>)")
    val turtleBefore = turtle.contentAsString
    // Filled in by the check at run time, so the test sees each target's import declarations after
    // preprocessing.
    var imports = Map[String, Set[String]]()
    val inspection = new CheckTask {
      override def execute(context: TaskContext) = Try {
        imports = context.targetOntologies.map(ont => ont.getOntologyID.getOntologyIRI.get.toString ->
          ont.importsDeclarations.toScala[Set].map(_.getIRI.toString)).toMap
        Right("")
      }
    }
    val setup = curation(Seq(turtle, rdfXml, functional), NoOutput, Seq(inspection)).copy(
      preprocessors = Seq(AddImports(ex + "b"), AddImports(ex + "c")), iriMappings = Seq(mapping("b", b), mapping("c", c)))

    assertTrue(run(setup, FailOnEverythingPolicy).isSuccess)
    // The Turtle and RDF/XML targets gain both imports; the functional-syntax document gains
    // neither.
    assertEquals(Map(ex + "t" -> Set(ex + "b", ex + "c"), ex + "r" -> Set(ex + "b", ex + "c"), ex + "f" -> Set()), imports)
    // The imports live only in the loaded ontology, and the source file on disk keeps its text.
    assertEquals(turtleBefore, turtle.contentAsString)
  }

  @Test def outputConfigsPlaceTargetsAndRespectExistingFiles(): Unit = {
    val dir = tempDir()
    val src = (dir / "src").createDirectories()
    val doc = write((src / "sub").createDirectories(), "o.ttl", turtleOnt("o", ":A a owl:Class ."))
    val flat = (dir / "flat").createDirectories()
    def serialise(out: OutputConfig): Unit = assertTrue(run(curation(Seq(doc), out), FailOnEverythingPolicy).isSuccess)

    // AddFilenameInfix writes one file per format beside the source, in `src/sub`.
    serialise(MultipleFormats(Set(OWLFormat.Turtle, OWLFormat.OWLXML), AddFilenameInfix("v2")))
    assertTrue((src / "sub" / "o.v2.ttl").exists && (src / "sub" / "o.v2.owx").contentAsString.contains("<Ontology"))
    // PreserveRelativePaths mirrors the source's path under `src` into `tree`. removedPrefixes = 1
    // drops the leading `sub`, so the second output lands directly in `cut`.
    serialise(MultipleFormats(Set(OWLFormat.RDFXML), PreserveRelativePaths(src.pathAsString, (dir / "tree").pathAsString)))
    serialise(MultipleFormats(Set(OWLFormat.RDFXML), PreserveRelativePaths(src.pathAsString, (dir / "cut").pathAsString, removedPrefixes = 1)))
    assertTrue((dir / "tree" / "sub" / "o.rdf").exists && (dir / "cut" / "o.rdf").exists)

    val existing = write(flat, "o.ttl", "old")
    // With no formats given, the document is written in its source format under its own name,
    // `o.ttl`. The existing file is kept unless overwriteExisting is set.
    serialise(MultipleFormats(Set(), TargetDirectory(flat.pathAsString)))
    assertEquals("old", existing.contentAsString)
    serialise(MultipleFormats(Set(), TargetDirectory(flat.pathAsString), overwriteExisting = true))
    assertTrue(axiomStrings(existing).contains(s"Declaration(Class(<${ex}o#A>))"))

    // NoOutput must leave the directory tree exactly as it was.
    val filesBefore = dir.listRecursively.toSet
    serialise(NoOutput)
    assertEquals(filesBefore, dir.listRecursively.toSet)

    serialise(ReplaceSources())
    // ReplaceSources rewrites the source document itself, which now carries the Turtle storer's
    // `###  ` entity comment.
    assertTrue(doc.contentAsString.contains("###  " + ex + "o#A"))
  }

  @Test def failedSerialisationLeavesNoTargetFile(): Unit = {
    val dir = tempDir()
    // The predicate `o#123` makes the RDF/XML serialisation fail, as the reporter's failed entry
    // shows.
    val doc = write(dir, "o.ttl", turtleOnt("o", s":a <${ex}o#123> :b ."))
    val target = write(dir, "o.rdf", "old")
    val reporter = new RecordingReporter
    // The empty infix makes the target `o.rdf`, the same as the existing file, and the run still
    // succeeds despite the failed serialisation.
    assertTrue(run(curation(Seq(doc), MultipleFormats(Set(OWLFormat.RDFXML), AddFilenameInfix(""), overwriteExisting = true)),
      reporter = reporter).isSuccess)
    assertTrue(reporter.steps.collectFirst { case s: SerialisationResults => s.failed.nonEmpty }.get)
    // The failed write removes the old target instead of leaving it or a partial file behind.
    assertFalse(target.exists)
  }

  @Test def normalizeBlankLinesCollapsesTurtleBlankLinesOutsideLiterals(): Unit = {
    val dir = tempDir()
    // The comment literal contains two blank lines that must survive normalisation.
    val doc = write(dir, "n.ttl", turtleOnt("n", ":A a owl:Class ; rdfs:comment \"\"\"first\n\n\nlast\"\"\" ."))
    assertTrue(run(curation(Seq(doc), MultipleFormats(Set(OWLFormat.Turtle), AddFilenameInfix("norm"), Seq(NormalizeBlankLinesForTurtle)))).isSuccess)
    val written = (dir / "n.norm.ttl").contentAsString
    // Apart from the literal, no run of two blank lines remains in the output.
    assertTrue(written, written.contains("first\n\n\nlast") && !written.replace("first\n\n\nlast", "").contains("\n\n\n"))

    val man = OWLManager.createOWLOntologyManager
    val ont = man.createOntology()
    // The postprocessing version and the serialisation version must behave the same way.
    for (pp <- Seq[Postprocessor](NormalizeBlankLinesForTurtle, serialisation.NormalizeBlankLinesForTurtle)) {
      // Both files are rewritten on each pass because the previous postprocessor changed them.
      val turtle = write(dir, "t.ttl", "\n\na\n\n\n\nb .\n\"\"\"x\n\n\ny\"\"\"\n\n")
      val owlXml = write(dir, "x.owx", "a\n\n\n\nb\n")
      pp.execute(TaskContext(man, Set(ont), () => man), Seq(SerialisationInfo(ont, new TurtleDocumentFormat, turtle),
        SerialisationInfo(ont, new OWLXMLDocumentFormat, owlXml))).get
      // The two leading newlines become one, the four between a and b become two, and the two at
      // the end become one; the triple-quoted literal keeps its blank lines.
      assertEquals("\na\n\nb .\n\"\"\"x\n\n\ny\"\"\"\n", turtle.contentAsString)
      // The OWL/XML file is not Turtle, so it is left untouched.
      assertEquals("a\n\n\n\nb\n", owlXml.contentAsString)
    }
  }

  @Test def removeExternalDeclarationsKeepsOwnVersionAndWhitelistedDeclarations(): Unit = {
    val dir = tempDir()
    val doc = write(dir, "o.ttl",
      s"""@prefix owl: <http://www.w3.org/2002/07/owl#> . @prefix : <${ex}o#> .
         |<${ex}o> a owl:Ontology ; owl:versionIRI <${ex}releases/o1> .
         |<${ex}o#Own> a owl:Class . <${ex}releases/o1#Versioned> a owl:Class .
         |<http://white.org/W> a owl:Class . <http://foreign.org/F> a owl:Class .
         |""".stripMargin)
    val setup = curation(Seq(doc), MultipleFormats(Set(OWLFormat.Turtle), AddFilenameInfix("out")),
      Seq(RemoveExternalDeclarations(Set(IRI.create("http://white.org/")))))
    assertTrue(run(setup).isSuccess)

    val declared = axiomStrings(dir / "o.out.ttl").filter(_.startsWith("Declaration"))
    // The ontology's own namespace, its version IRI's namespace and the whitelisted W survive,
    // while the foreign F is removed.
    assertEquals(Set(s"${ex}o#Own", s"${ex}releases/o1#Versioned", "http://white.org/W").map(iri => s"Declaration(Class(<$iri>))"), declared)
  }

  @Test def writeLabelsListsAxiomOntologyAndAssertionLabelsPerOntologyInAFileOfEachSetupsOwn(): Unit = {
    val dir = tempDir()
    val labelled = write(dir, "l.ofn",
      s"""Prefix(rdfs:=<http://www.w3.org/2000/01/rdf-schema#>)
         |Ontology(<${ex}l>
         |  Annotation(rdfs:label "ontology label")
         |  SubClassOf(Annotation(rdfs:label "axiom label") <${ex}l#A> <${ex}l#B>)
         |  AnnotationAssertion(rdfs:label <${ex}l#A> "assertion label")
         |)""".stripMargin)
    val unlabelled = write(dir, "u.ttl", turtleOnt("u"))
    // Label files are found by their name prefix in the system temporary directory, and only those
    // created by these runs are counted.
    def labelFiles = File(System.getProperty("java.io.tmpdir")).list.filter(_.name.startsWith("rdfslabels")).toSet
    val before = labelFiles
    // The first run labels two ontologies and the second only one; each run writes its own file.
    for (docs <- Seq(Seq(labelled, unlabelled), Seq(unlabelled)))
      assertTrue(run(PublicationSetup("labels", Seq(OntologyDocumentSet(docs)), Seq(WriteLabels)), FailOnEverythingPolicy).isSuccess)

    val written = (labelFiles -- before).toList
    // Sorting by line count puts the single-ontology listing first.
    val listings = written.map(_.lines.toList).sortBy(_.size)
    written.foreach(_.delete())
    // There is one header per ontology: 1 in the single-document listing and 2 in the two-document
    // one.
    assertEquals(List(1, 2), listings.map(_.count(_.startsWith("Labels for axioms in ontology"))))
    // The larger listing holds all three kinds of label: axiom annotation, ontology annotation and
    // annotation assertion.
    Seq("axiom label", "ontology label", "assertion label").foreach(label => assertTrue(listings.last.exists(_.contains(label))))
  }

  @Test def noCommentStorersWriteNoCommentsAndParseBackToTheSameAxioms(): Unit = {
    val ont = load(write(tempDir(), "c.ttl", turtleOnt("c", ":A a owl:Class ; rdfs:subClassOf :B . :B a owl:Class .")))
    val man = ont.getOWLOntologyManager
    // Registering the storers on this manager makes its saveOntology use them for Turtle and
    // RDF/XML.
    man.getOntologyStorers.add(NoCommentsTurtleStorerFactory, NoCommentsRDFXMLStorerFactory)
    // banners and the comments naming each entity
    for ((format, comments) <- Seq(new TurtleDocumentFormat -> Seq("#####", "###  http"), new RDFXMLDocumentFormat -> Seq("/////", "<!-- http"))) {
      val target = new StringDocumentTarget
      man.saveOntology(ont, format, target)
      assertFalse(target.toString, comments.exists(target.toString.contains))
      // The output is parsed back in a fresh manager, so the loaded ontology cannot be reused in
      // place of the parse.
      val reparsed = OWLManager.createOWLOntologyManager.loadOntologyFromOntologyDocument(new StringDocumentSource(target.toString))
      assertEquals(ont.getAxioms(), reparsed.getAxioms())
    }
  }

  @Test def reporterLogsEveryStepWithFailureMessages(): Unit = {
    val doc = write(tempDir(), "a.ttl", turtleOnt("a"))
    val failingPublication = new PublicationTask {
      override type ResultType = Unit
      override def execute(context: TaskContext, outputs: Set[SerialisationInfo]) = Try(sys.error("unpublishable"))
    }
    // LoggingReporter writes to stderr, which capturedErr collects.
    val log = capturedErr(run(curation(Seq(doc), MultipleFormats(Set(OWLFormat.Turtle), AddFilenameInfix("out")),
      Seq(CountingCheck(), FailingRefactoring("boom"), failingPublication)).copy(preprocessors = Seq(AddImports())),
      reporter = reporting.LoggingReporter))

    // The check logs both of its runs, and the refactoring and publication failures are logged
    // without stopping later steps under the default policy.
    Seq("preprocessing succeeded", "pre-refactoring check", "post-refactoring check", "refactoring failed for FailingRefactoring(boom): boom",
      "serialisation succeeded", "publication failed for", ": unpublishable").foreach(part => assertTrue(log, log.contains(part)))
  }
}
