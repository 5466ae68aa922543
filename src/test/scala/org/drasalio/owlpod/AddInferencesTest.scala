/*
 * Tests the AddInferences refactoring task end to end. Each test writes Turtle documents into a
 * temporary directory and runs a curation setup that serialises functional syntax beside each
 * document, then reads the axioms back from the written `.inf.ofn` file. `curate` builds and runs
 * that setup and returns its reporter, so tests can look at failed refactorings. `curate` also
 * asserts that the run succeeded, and the failure tests show that a failing refactoring still
 * leaves the run itself successful.
 */
package org.drasalio.owlpod

import better.files.File
import org.drasalio.owlpod.TestSupport._
import org.drasalio.owlpod.serialisation.OWLFormat
import org.drasalio.owlpod.serialisation.outputconfigs.{AddFilenameInfix, MultipleFormats}
import org.drasalio.owlpod.tasks.{AddInferences, Inferencing}
import org.junit.Assert._
import org.junit.Test
import org.semanticweb.owlapi.model.IRI
import org.drasalio.owlpod.util.owl.df

class AddInferencesTest {

  /**
   * B is a subclass of C, and C of D. The individual b is a B, so a reasoner infers
   * ClassAssertion(D b); tests reuse this fixture in several ontologies and append to it.
   */
  val chain = ":B a owl:Class ; rdfs:subClassOf :C . :C a owl:Class ; rdfs:subClassOf :D . :D a owl:Class . :b a owl:NamedIndividual , :B ."

  /** runs the task in a curation setup writing functional syntax beside each document, as `NAME.inf.ofn` */
  def curate(docs: Seq[File], task: AddInferences, mappings: Seq[(String, File)] = Seq()): RecordingReporter = {
    val reporter = new RecordingReporter
    // The infix turns `a.ttl` into `a.inf.ofn`. overwriteExisting lets a second run over the same
    // document, as in the filter test, replace the first run's output.
    val setup = curation(docs, MultipleFormats(Set(OWLFormat.Functional), AddFilenameInfix("inf"), overwriteExisting = true), Seq(task))
      .copy(iriMappings = mappings.map { case (name, doc) => mapping(name, doc) })
    assertTrue(run(setup, reporter = reporter).isSuccess)
    reporter
  }

  /**
   * Derives `dir/a.inf.ofn` from `dir/a.ttl`; only a `.ttl` suffix is replaced, which every test
   * here uses.
   */
  def inferred(doc: File): Set[String] = axiomStrings(doc.parent / doc.name.replace(".ttl", ".inf.ofn"))

  @Test def loneOntologyGetsAxiomsInferredByHermit(): Unit = {
    // E is equivalent to C, so from B ⊑ C the reasoner also infers B ⊑ E, besides D(b).
    val doc = write(tempDir(), "a.ttl", turtleOnt("a", chain + " :E a owl:Class ; owl:equivalentClass :C ."))
    curate(Seq(doc), AddInferences())
    val axioms = inferred(doc)
    assertTrue(axioms.toString, axioms(classAssertion("a", "D", "b")) && axioms(subClassOf("a", "B", "E")))
  }

  @Test def defaultFiltersDropTautologousAssertionsAndEmptyFiltersKeepThem(): Unit = {
    val doc = write(tempDir(), "a.ttl", turtleOnt("a",
      ":p a owl:ObjectProperty ; rdfs:subPropertyOf owl:topObjectProperty . :i a owl:NamedIndividual . :j a owl:NamedIndividual ."))
    // Runs the task again over the same document and keeps only assertions of the top object
    // property.
    def topPropertyAssertions(task: AddInferences) = {
      curate(Seq(doc), task)
      inferred(doc).filter(_.startsWith("ObjectPropertyAssertion(owl:topObjectProperty"))
    }
    assertEquals(Set(), topPropertyAssertions(AddInferences()))
    // Without filters, the four ordered pairs of i and j (i-i, i-j, j-i, j-j) each get a
    // top-property assertion.
    assertEquals(4, topPropertyAssertions(AddInferences().filteredBy(Set())).size)
    // no owl:Thing class assertion is inferred here, so the other default filter is checked on its own
    val individual = df.getOWLNamedIndividual(IRI.create(ex + "a#i"))
    // The filter returns true for an owl:Thing class assertion and false for one naming an
    // ordinary class.
    assertTrue(AddInferences.topClassAssertionsFilter(df.getOWLClassAssertionAxiom(df.getOWLThing, individual)))
    assertFalse(AddInferences.topClassAssertionsFilter(df.getOWLClassAssertionAxiom(df.getOWLClass(IRI.create(ex + "a#C")), individual)))
  }

  @Test def onlyForAddsToTheNamedOntologyAndFailsOnAnUnknownOne(): Unit = {
    val dir = tempDir()
    // Both documents hold the same chain under different ontology IRIs, so any difference in their
    // outputs comes from onlyFor alone.
    val Seq(a, b) = Seq("a", "b").map(name => write(dir, s"$name.ttl", turtleOnt(name, chain)))
    curate(Seq(a, b), AddInferences().onlyFor(Seq(ex + "a")))
    assertTrue(inferred(a)(classAssertion("a", "D", "b")))
    assertFalse(inferred(b)(classAssertion("b", "D", "b")))

    // An IRI that matches no loaded ontology fails the refactoring with exactly this one message.
    val failed = curate(Seq(a), AddInferences().onlyFor(Seq(ex + "nope"))).refactorings.failed
    assertEquals(Seq(s"unable to find ontology for ${ex}nope to compute inferences for"), failed.values.map(_.getMessage).toSeq)
  }

  @Test def inferencesWithinAnImportGoToTheImportedOntology(): Unit = {
    val dir = tempDir()
    val b = write(dir, "b.ttl", turtleOnt("b", chain))
    // Ontology a imports b; a's class A is a subclass of b's B, and a's individual y is an A.
    val a = write(dir, "a.ttl", turtleOnt("a", s":A a owl:Class ; rdfs:subClassOf <${ex}b#B> . :y a owl:NamedIndividual , :A .", Seq("b")))
    curate(Seq(a, b), AddInferences(), Seq("b" -> b))

    assertTrue(inferred(b)(classAssertion("b", "D", "b")))
    // The inference about a's own individual goes into a, even though it names b's class D.
    assertTrue(inferred(a)(s"ClassAssertion(<${ex}b#D> <${ex}a#y>)"))
    // D(b) concerns only b's terms, so it stays in b's output and is not repeated in the importing
    // ontology.
    assertFalse(inferred(a)(classAssertion("b", "D", "b")))
  }

  @Test def importCycleFailsTheTask(): Unit = {
    val dir = tempDir()
    // a and b import each other, and the mappings make both imports resolve.
    val a = write(dir, "a.ttl", turtleOnt("a", imports = Seq("b")))
    val b = write(dir, "b.ttl", turtleOnt("b", imports = Seq("a")))
    val failed = curate(Seq(a, b), AddInferences(), Seq("a" -> a, "b" -> b)).refactorings.failed
    assertEquals(Seq("import cycle"), failed.values.map(_.getMessage).toSeq)
  }

  @Test def blazeGraphStrategySucceedsWithoutAxioms(): Unit = {
    val doc = write(tempDir(), "a.ttl", turtleOnt("a", chain))
    val task = AddInferences().withStrategies(_ => Inferencing.BlazeGraph)
    // With the BlazeGraph strategy chosen for every ontology, the task succeeds with an empty
    // change list.
    assertEquals(Right(Seq()), curate(Seq(doc), task).refactorings.successful(task))
  }
}
