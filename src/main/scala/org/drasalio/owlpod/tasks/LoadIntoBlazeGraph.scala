/*
 * Loads ontology serialisations into a Blazegraph namespace through the server's dataloader REST
 * endpoint. For each ontology, one serialisation is picked in a triple format the bulk loader
 * accepts; if there is none, the ontology is re-saved as Turtle to a temporary file. Paths are
 * made absolute and grouped into load requests, either one per target named graph (quads config)
 * or a single request for all files. Execute opens an HTTP client and clears the namespace with
 * DROP ALL once per process. It then posts each request as an XML properties document, one at a
 * time, and stops at the first failure.
 */
package org.drasalio.owlpod.tasks

import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

import better.files._
import com.ning.http.client.{AsyncHttpClient, AsyncHttpClientConfig}
import dispatch._
import grizzled.slf4j.Logging
import org.drasalio.owlpod.serialisation.{SerialisationInfo, fileSuffixForOwlapiFormat}
import org.drasalio.owlpod.util.{map2JavaProperties, nl, IRIString, Tapable, TypeCheckMapping, URIString}
import org.drasalio.owlpod.util.localconversions._
import org.drasalio.owlpod.util.rest._
import org.drasalio.owlpod.TaskContext
import org.scalactic._
import org.scalactic.Requirements._
import org.scalactic.TypeCheckedTripleEquals._
import org.semanticweb.owlapi.formats._
import org.semanticweb.owlapi.model.{IRI, OWLDocumentFormat, OWLDocumentFormatFactory}

import scala.compat.java8.FunctionConverters._
import scala.compat.java8.OptionConverters._
import scala.concurrent._
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util._

object LoadIntoBlazeGraph{
  /**
   * Outcome of clearing each namespace, shared by every task instance in the process, so a later
   * task for the same namespace does not drop data an earlier one loaded; failed clears are kept
   * too.
   */
  lazy val clearNamespaceAttempts = new ConcurrentHashMap[String, Either[ResponseDescription, ResponseDescription]](4)
  /**
   * Builds a new config on each call; read and request timeouts are 1000*60*60 ms = 3,600,000 ms,
   * one hour, since a bulk load can run long.
   */
  def httpClientConfig = new AsyncHttpClientConfig.Builder().
    setFollowRedirect(true).
    setReadTimeout(1000 * 60 * 60).setRequestTimeout(1000 * 60 * 60).build
}

object BlazeGraphLoadingOps{
  val bulkLoaderCompatibleTripleFormats = TypeCheckMapping[OWLDocumentFormat, Option[OWLDocumentFormatFactory]](
    classOf[TurtleDocumentFormat] -> None,
    classOf[RioTurtleDocumentFormat] -> None,
    classOf[RDFXMLDocumentFormat] -> None,
    classOf[RioRDFXMLDocumentFormat] -> None,
    classOf[NTriplesDocumentFormat] -> None,
    classOf[NQuadsDocumentFormat] -> None
  )
  /**
   * Returns None when the serialisation's format class is listed above, so no rewrite is needed;
   * for any other format it returns Some Turtle factory.
   */
  def reserialisationNeeded(serialisationInfo: SerialisationInfo) = {
    val format = serialisationInfo.format
    bulkLoaderCompatibleTripleFormats.get(format).getOrElse(Some(new TurtleDocumentFormatFactory))
  }
}
trait BlazeGraphLoadingOps extends Logging{
  def config: BlazeGraphImportConfig
  def documentsWithTargetGraphs(outputs: Set[SerialisationInfo]): Set[DocumentsToNamedGraph] = {
    // Groups the serialisations by ontology and reduces each group to one loadable, absolute-path
    // representative.
    val ontrepresentatives = outputs.groupBy(_.ontology).tap(debug(_)).map{
      case (ontology, serialisations) => normalizeLocation(ensureCompatibleSerialisation(serialisations))
    }
    config match {
      case quadsConfig : ImportConfig.NoInferenceQuads =>
        def targetNamedGraph(si: SerialisationInfo) = {
          val ontIRI = si.ontology.getOntologyID.getOntologyIRI
          ontIRI.asScala.map(_.toString).getOrElse(quadsConfig.fallbackGraph)
        }
        // Example: ontologies with IRIs A and B plus two anonymous ones give three requests: A, B,
        // and the fallback graph holding both anonymous files.
        ontrepresentatives.groupBy(targetNamedGraph)
          .map{case (target, serialisations) => DocumentsToNamedGraph(serialisations.map(_.location).toSet, Some(target))}.toSet
      case _ : BlazeGraphImportConfig =>
        Set(DocumentsToNamedGraph(ontrepresentatives.map(_.location).toSet, None))
    }
  }
  /**
   * The path is sent as text in fileOrDirs, so it must not depend on this process's working
   * directory.
   */
  def normalizeLocation(si: SerialisationInfo) = si.copy(location = File(si.location.path.toAbsolutePath.normalize))
  def ensureCompatibleSerialisation(serialisations: Set[SerialisationInfo]): SerialisationInfo = {
    // Every serialisation must belong to one ontology; an empty set also fails this check.
    require(serialisations.map(_.ontology).size === 1)
    // written in the format that reserialisationNeeded names, to a temporary file with that format's suffix
    lazy val reserialised = {
      val si = serialisations.head
      // Only evaluated when find below matched nothing, so head also needs reserialising and get
      // finds a factory.
      val format = BlazeGraphLoadingOps.reserialisationNeeded(si).get.createFormat()
      // A format with no known suffix gets a file name with no extension.
      val suffix = fileSuffixForOwlapiFormat.get(format).fold("")("." + _)
      val location = File.newTemporaryFile("owlpod-bulkload-", suffix).deleteOnExit()
      si.ontology.getOWLOntologyManager.saveOntology(si.ontology, format, IRI.create(location.uri))
      si.copy(format = format, location = location)
    }
    val compatible = serialisations.find(si => BlazeGraphLoadingOps.reserialisationNeeded(si).isEmpty)
    // An existing compatible file wins, and then nothing is written.
    compatible.getOrElse(reserialised)
  }
}

case class LoadIntoBlazeGraph(targetBGNamespace: String,
                              config: BlazeGraphImportConfig,
                              blazeGraphNodeUri: URIString = "http://localhost:9999/blazegraph")
  extends PublicationTask with BlazeGraphLoadingOps with Logging{

  override type ResultType = ResponseDescription

  override def execute(context: TaskContext, outputs: Set[SerialisationInfo]): Try[ResultType] = {
    import resource._
    def postParameterMap(docsWithGraph: DocumentsToNamedGraph) = docsWithGraph match {
      // The ascription forces the Boolean and Int values through the imported string conversions;
      // defaultGraph is added only for a quads target.
      case DocumentsToNamedGraph(docs, graph) => Map[String, String]() ++
        (List(
          "namespace" -> targetBGNamespace,
          "fileOrDirs" -> docs.map(_.path).mkString(","),
          "propertyFile" -> config.configPropertiesTempFile.pathAsString,
          "closure" -> config.bulkInference,
          "durableQueues" -> false,
          "verbose" -> 16) : List[(String, String)]).++(graph.map(g => "defaultGraph" -> g))
    }
    // managed closes the client after the block; exceptions from creating, using or closing it
    // come back as Left.
    val bulkLoadingResult: Either[Seq[Throwable], Try[ResultType]] =
      managed(new AsyncHttpClient(LoadIntoBlazeGraph.httpClientConfig)).map{ client =>
        implicit val http = new Http(client)
        runBulkLoader(documentsWithTargetGraphs(outputs).map(postParameterMap))
      }.either
    bulkLoadingResult match {
      case Right(res) => res
      // Of several collected exceptions, only the last is reported.
      case Left(exceptions) => Failure(exceptions.last)
    }
  }

  def sparqlEndpoint = dispatch.url(blazeGraphNodeUri) / "namespace" / targetBGNamespace / "sparql"

  /**
   * Posts a SPARQL update form; a 404 means the namespace does not exist yet, which counts as
   * cleared.
   */
  protected def clearData(implicit http: Http) = {
    val req = sparqlEndpoint << Map("update" -> "DROP ALL")
    // a namespace that does not exist counts as cleared
    http(req > OKRespDesc).collect[Either[ResponseDescription, ResponseDescription]]{
      case cleared @ Right(_) => cleared
      case Left(rd @ ResponseDescription(404, _, _)) => Right(rd)
      case failed @ Left(_) => failed
    }
  }
  /**
   * computeIfAbsent runs the blocking clear only for the first caller per namespace; concurrent
   * callers for it wait, and later calls read the stored result.
   */
  def ensureCleared(implicit http: Http) = {
    // each namespace is cleared at most once
    LoadIntoBlazeGraph.clearNamespaceAttempts.computeIfAbsent(targetBGNamespace,
      asJavaFunction { ns: String =>
        val attempt = clearData
        Await.result(attempt, Duration.Inf)
      }
    )
    LoadIntoBlazeGraph.clearNamespaceAttempts.get(targetBGNamespace)
  }

  def runBulkLoader(requests: Traversable[Map[String, String]])
                   (implicit http: Http): Try[ResultType] = {
    // Serialises the parameters as a Java properties XML document, which forms the request body.
    def loaderParameterXML(params: Map[String, String]) = {
      val sink = new ByteArrayOutputStream()
      map2JavaProperties(params).storeToXML(sink, null)
      sink.toString
    }
    def bulkLoadRequest(params: Map[String, String]) = {
      debug(s"submitting bulk load request for ${params("fileOrDirs")} into ${params("namespace")}")
      val req = (dispatch.url(blazeGraphNodeUri) / "dataloader" setContentType("application/xml", "UTF-8")) << {
        loaderParameterXML(params)}
      http(req > OKRespDesc)
    }
    // This call and the match below both go through ensureCleared, but only the first one clears.
    debug(s"clear result: ${ensureCleared(http)}")
    ensureCleared(http) match {
      case Right(_) =>
        val implicitClientConfig = implicitly[Http].client.getConfig
        val timeouts = Map("requestTimeout" -> implicitClientConfig.getRequestTimeout, "readTimeout" -> implicitClientConfig.getReadTimeout)
        info(s"sending bulk load request (${SnapshotSeq(Snapshot("timeouts", timeouts))})")
        // The Stream is lazy, so requests are sent and awaited one after another as find walks it,
        // and stop at the first failure; memoisation keeps last from sending them again.
        val runStream = requests.toStream.map(reqParams => Await.result(bulkLoadRequest(reqParams), Duration.Inf) match {
          case Right(rd) => Success(rd)
          case Left(rd) => Failure(OwlpodBulkImportError(s"Error during bulk load:$nl${rd.abbreviated}"))
        })
        val firstError = runStream.find(_.isFailure)
        // Without a failure, the result is the last request's response.
        firstError.getOrElse(runStream.last)
      case Left(rd) => Failure(OwlpodBulkImportError(s"Error clearing namespace '$targetBGNamespace':$nl${rd.abbreviated}"))
    }
  }
}

case class LoaderResponse(code: Int, body: String)
object BlazeGraphImportConfig{
  /**
   * Fixed store properties. Later entries in configMap override these when a key is the same.
   */
  lazy val baseConfigMap = Map(
    "com.bigdata.rdf.sail.isolatableIndices" -> "false",
    "com.bigdata.journal.Journal.groupCommit" -> "false",
    "com.bigdata.rdf.store.AbstractTripleStore.statementIdentifiers" -> "false"
  )
}
trait BlazeGraphImportConfig{
  def rdfsPlusAxioms = false
  def bulkInference = false
  def incrementalInference = false
  def quadSupport = false
  def fulltextIndexing: Boolean
  def offlineImportConfigParameters: TraversableOnce[(String, String)] = None
  /**
   * Booleans become strings through the imported conversions; offline parameters are appended last
   * and win on equal keys.
   */
  def parameterizedConfigMap = Map[String, String](
    "com.bigdata.rdf.store.AbstractTripleStore.quads" -> quadSupport,
    "com.bigdata.rdf.sail.truthMaintenance" -> incrementalInference,
    "com.bigdata.rdf.store.AbstractTripleStore.justify" -> incrementalInference,
    "com.bigdata.rdf.store.AbstractTripleStore.textIndex" -> fulltextIndexing,
    "com.bigdata.rdf.store.AbstractTripleStore.axiomsClass" -> axiomsClass
  ) ++ offlineImportConfigParameters
  /**
   * Only the RDFS-plus flag selects OWL axioms; every other config loads with none.
   */
  def axiomsClass = if (rdfsPlusAxioms)  "com.bigdata.rdf.axioms.OwlAxioms"
  else "com.bigdata.rdf.axioms.NoAxioms"
  lazy val configMap = BlazeGraphImportConfig.baseConfigMap ++ parameterizedConfigMap
  /**
   * Plain Java properties text of configMap.
   */
  lazy val configPropertiesStored = {
    val sink = new ByteArrayOutputStream()
    map2JavaProperties(configMap).store(sink, null)
    sink.toString
  }
  /**
   * Written once per config instance; its path is what the load request's propertyFile parameter
   * points to.
   */
  lazy val configPropertiesTempFile = {
    val tmpFile = File.newTemporaryFile("owlpodBGLoadPropeties", ".properties")
    tmpFile.write(configPropertiesStored)
    tmpFile
  }

  /**
   * Copies the feature flags and adds the journal file's canonical path; the result is an
   * anonymous config, so matches on the ImportConfig case classes do not select it.
   */
  def asOfflineConfig(journalFile: File): BlazeGraphImportConfig = {
    val config = this
    new BlazeGraphImportConfig {
      override def bulkInference = config.bulkInference
      override def fulltextIndexing = config.fulltextIndexing
      override def incrementalInference = config.incrementalInference
      override def quadSupport = config.quadSupport
      override def rdfsPlusAxioms = config.rdfsPlusAxioms
      override def parameterizedConfigMap: Map[String, String] =
        super.parameterizedConfigMap + ("com.bigdata.journal.AbstractJournal.file" -> journalFile.toJava.getCanonicalPath)
    }
  }
}
object ImportConfig{
  case class NoInferenceTriples(fulltextIndexing: Boolean = true) extends BlazeGraphImportConfig
  /**
   * Anonymous ontologies, which have no IRI to name a graph, are loaded into fallbackGraph.
   */
  case class NoInferenceQuads(fulltextIndexing: Boolean = true, fallbackGraph: IRIString = "http://ontologies.example/anon-ontologies#") extends BlazeGraphImportConfig{
    override val quadSupport = true
  }
  case class InferenceOnLoad (fulltextIndexing: Boolean = true) extends BlazeGraphImportConfig{
    /**
     * Sent as the loader's closure parameter, so inference runs during the load.
     */
    override val bulkInference = true
  }
  case class IncrementalInference (fulltextIndexing: Boolean = true) extends BlazeGraphImportConfig{
    /**
     * Selects OWL axioms and turns on truth maintenance and justifications.
     */
    override val rdfsPlusAxioms = true
    override val incrementalInference = true
  }
}

object OwlpodBulkImportError extends Serializable{
  def apply(msg: String) = new OwlpodBulkImportError(msg)
}

class OwlpodBulkImportError(msg: String) extends RuntimeException(msg)

/**
 * A targetGraph of None means no defaultGraph parameter is sent.
 */
case class DocumentsToNamedGraph(docs: Set[File], targetGraph: Option[IRIString])
