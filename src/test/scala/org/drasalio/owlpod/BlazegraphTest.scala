/*
 * Runs the Blazegraph loading tasks against a real Blazegraph server. The companion object starts
 * one NanoSparqlServer on a free loopback port before all tests and stops it after them; its
 * journal and log sit in a temporary directory. The `node` URL it sets is shared by every test.
 * Each test loads its own small ontologies into its own namespace and then checks the outcome with
 * a SPARQL COUNT query over HTTP, so tests do not read each other's data.
 */
package org.drasalio.owlpod

import java.net.{InetAddress, ServerSocket, URL, URLEncoder}

import better.files.File
import org.drasalio.owlpod.BlazegraphTest._
import org.drasalio.owlpod.TestSupport._
import org.drasalio.owlpod.config.{OntologyDocumentSet, PublicationSetup}
import org.drasalio.owlpod.execution.FailOnEverythingPolicy
import org.drasalio.owlpod.serialisation.OWLFormat
import org.drasalio.owlpod.serialisation.outputconfigs.{AddFilenameInfix, MultipleFormats}
import org.drasalio.owlpod.tasks.{ImportConfig, LoadIntoBlazeGraph, LoadIntoBlazegraphOffline, Task}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

import scala.io.Source
import scala.util.Try

/** runs the Blazegraph tasks against the real Blazegraph jar, which the build copies beside the classes */
object BlazegraphTest {
  /**
   * sys.props throws when the `blazegraph.jar` property is absent, which fails initialisation of
   * the object and with it every test.
   */
  val jar = File(sys.props("blazegraph.jar"))
  val dir: File = tempDir()
  /**
   * server and node stay null until startServer runs before the first test.
   */
  var server: Process = _
  var node: String = _

  def freePort(): Int = {
    // Binding port 0 lets the OS choose a free port. Closing the socket releases it for the
    // server, and the absent-server test uses the same trick to get a port nothing listens on.
    val socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    try socket.getLocalPort finally socket.close()
  }

  @BeforeClass def startServer(): Unit = {
    val port = freePort()
    // The properties file only places the server's journal inside the temporary directory.
    val properties = write(dir, "server.properties", s"com.bigdata.journal.AbstractJournal.file=${dir / "server.jnl"}\n")
    // Starts the server in a separate JVM from the jar, serving its web app from inside the jar,
    // with namespace `kb`; both output streams go to server.log.
    server = new ProcessBuilder(sys.props("java.home") + "/bin/java", "-Xmx1g", "-Djetty.host=127.0.0.1", s"-Djetty.home=jar:file:$jar!/war",
      "-cp", jar.pathAsString, "com.bigdata.rdf.sail.webapp.NanoSparqlServer", port.toString, "kb", properties.pathAsString)
      .redirectErrorStream(true).redirectOutput((dir / "server.log").toJava).start()
    node = s"http://localhost:$port/blazegraph"
    // Polls /status every half second until it answers; the assertion fails early if the process
    // has died or 120 seconds have passed.
    val deadline = System.currentTimeMillis + 120000
    while (Try(Source.fromURL(node + "/status").mkString).isFailure) {
      assertTrue("Blazegraph did not start", server.isAlive && System.currentTimeMillis < deadline)
      Thread.sleep(500)
    }
  }

  @AfterClass def stopServer(): Unit = {
    // Waiting after destroy makes sure the process has exited before the test run ends.
    server.destroy()
    server.waitFor()
  }
}

class BlazegraphTest {

  /** an ontology document of five triples */
  def fiveTriples(name: String): File =
    // turtleOnt with no body gives one triple, as the quads test counts, so the four triples here
    // make five in all.
    write(dir, s"$name.ttl", turtleOnt(name, ":A a owl:Class ; rdfs:label \"A\" . :B a owl:Class ; rdfs:subClassOf :A ."))

  def publication(docs: Seq[File], task: Task): PublicationSetup = PublicationSetup("load", Seq(OntologyDocumentSet(docs)), Seq(task))

  /**
   * Sends the COUNT query URL-encoded in a GET to the namespace's SPARQL endpoint and reads the
   * first number inside a `<literal>` element; get throws if the response holds none.
   */
  def count(namespace: String, pattern: String): Int = {
    val query = URLEncoder.encode(s"SELECT (COUNT(*) AS ?c) WHERE { $pattern }", "UTF-8")
    val results = Source.fromURL(new URL(s"$node/namespace/$namespace/sparql?query=$query")).mkString
    "<literal[^>]*>(\\d+)</literal>".r.findFirstMatchIn(results).get.group(1).toInt
  }

  @Test def loadsTriplesIntoAClearedNamespace(): Unit = {
    // The namespace is used by this test alone, so the count of 5 holds only this document's
    // triples.
    val task = LoadIntoBlazeGraph("triples", ImportConfig.NoInferenceTriples(), node)
    assertTrue(run(publication(Seq(fiveTriples("a")), task), FailOnEverythingPolicy).isSuccess)
    assertEquals(5, count("triples", "?s ?p ?o"))
  }

  @Test def loadsQuadsIntoTheGraphOfEachOntology(): Unit = {
    val task = LoadIntoBlazeGraph("quads", ImportConfig.NoInferenceQuads(), node)
    val documents = Seq(fiveTriples("a"), write(dir, "b.ttl", turtleOnt("b")))
    assertTrue(run(publication(documents, task), FailOnEverythingPolicy).isSuccess)
    // In quads mode each ontology's triples go into a named graph with the ontology's IRI: 5 in
    // a's graph and the single triple of the empty b in b's.
    assertEquals((5, 1), (count("quads", s"GRAPH <${ex}a> { ?s ?p ?o }"), count("quads", s"GRAPH <${ex}b> { ?s ?p ?o }")))
  }

  @Test def errorsFromBlazegraphOrTheConnectionAbortTheSetup(): Unit = {
    val unreadableConfig = ImportConfig.NoInferenceTriples()
    // Deleting the config's properties file makes the bulk load fail inside Blazegraph, and
    // Blazegraph's message reaches the setup's failure.
    unreadableConfig.configPropertiesTempFile.delete()
    val loaderError = run(publication(Seq(fiveTriples("a")), LoadIntoBlazeGraph("unreadable", unreadableConfig, node)), FailOnEverythingPolicy)
    assertTrue(loaderError.failed.get.getMessage.contains("failed with 'Error during bulk load:"))

    // A freshly freed port has no server behind it, so the request is refused.
    val noServer = run(publication(Seq(fiveTriples("a")), LoadIntoBlazeGraph("absent", ImportConfig.NoInferenceTriples(), s"http://localhost:${freePort()}/blazegraph")), FailOnEverythingPolicy)
    assertTrue(noServer.failed.get.getMessage, noServer.failed.get.getMessage.contains("Connection refused"))
  }

  @Test def offlineLoaderWritesTheJournal(): Unit = {
    val imported = write(dir, "imported.ttl", turtleOnt("imported"))
    val importing = write(dir, "importing.ttl", turtleOnt("importing", imports = Seq("imported")))
    val journal = dir / "offline.jnl"
    // The offline loader writes into a journal file through the jar instead of talking to the
    // server.
    val task = LoadIntoBlazegraphOffline("offline", ImportConfig.NoInferenceTriples(), jar, journal)
    val setup = publication(Seq(importing, imported), task).copy(iriMappings = Seq(mapping("imported", imported)))
    val result = run(setup, FailOnEverythingPolicy)
    // A non-empty journal is the only sign of a successful load that is checked here.
    assertTrue(result.toString, result.isSuccess && journal.size > 0)
  }

  @Test def curationOutputWithoutTriplesIsReserialisedForLoading(): Unit = {
    val task = LoadIntoBlazeGraph("reserialised", ImportConfig.NoInferenceTriples(), node)
    // Functional syntax is not a triple format, so the task must reserialise the curated output
    // before loading; the count of 5 shows that every triple arrived.
    val setup = curation(Seq(fiveTriples("a")), MultipleFormats(Set(OWLFormat.Functional), AddFilenameInfix("functional")), Seq(task))
    assertTrue(run(setup, FailOnEverythingPolicy).isSuccess)
    assertEquals(5, count("reserialised", "?s ?p ?o"))
  }
}
