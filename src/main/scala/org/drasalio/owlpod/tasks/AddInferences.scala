package org.drasalio.owlpod.tasks

import grizzled.slf4j.Logging

import scala.collection.concurrent.TrieMap
import scala.compat.java8.StreamConverters._
import scalax.collection.Graph
import scalax.collection.GraphEdge.DiEdge
import scalax.collection.GraphPredef._
import scalax.collection.GraphTraversal.Parameters

import org.scalactic.TypeCheckedTripleEquals._

import org.semanticweb.owlapi.model._
import org.semanticweb.owlapi.model.parameters.Imports

import com.google.common.cache.{ LoadingCache, RemovalNotification, RemovalListener, CacheLoader, CacheBuilder }
import com.softwaremill.tagging._

import scala.util.Try

import resource.managed

import org.drasalio.owlpod.util._
import org.drasalio.owlpod.util.owl
import org.drasalio.owlpod.TaskContext
import org.drasalio.owlpod.tasks.inferences._

import Inferencers.InfKey

/**
 * adds inferred axioms to an ontology. allows to add inferences for a subset of the ontologies in the
 * context (aka "target ontologies").
 *
 * the inferred axioms belong to the target ontology, i.e. they will be added to it. axioms already present within the
 * imports closure of the target ontology will not be added.
 *
 * the reasoner behavior can be influenced to a certain degree.
 * at the moment, there are two groups of inferences that can be toggled:
 *
 *  1. from where inference axioms are accepted and
 *  2. which inferring reasoners are used
 *
 *  group 1 is handled by [[inferenceFilters]] and group 2 by [[inferenceStrategies]]
 *
 * @param specificOntologies only ontologies with the given IRIs will receive inferred axioms (bu default, all of them).
 * @param inferenceFilters filters to define which axioms will not be added as inferred axioms.
 * @param inferenceStrategies the used inference algorithms.
 */
case class AddInferences(
  specificOntologies: Option[Seq[String]] = None,
  inferenceFilters: Set[AddInferences.AxiomPred] = AddInferences.tautologousInferenceFilters,
  inferenceStrategies: OWLOntology => InfKey = Inferencers.AllOwlapi
) extends RefactoringTask with Logging {

  /**
   * adds inferred axioms only for the given ontologies.
   */
  def onlyFor(specificOntologies: Seq[String]) = copy(specificOntologies = Some(specificOntologies))

  /**
   * sets custom inference filters.
   */
  def filteredBy(inferenceFilters: Set[AddInferences.AxiomPred]) = copy(inferenceFilters = inferenceFilters)

  /**
   * sets custom inference strategies.
   */
  def withStrategies(inferenceStrategies: OWLOntology => InfKey) = copy(inferenceStrategies = inferenceStrategies)

  /** the ontologies we are currently targeting. */
  def inferenceTargets(context: TaskContext): Set[OWLOntology] = specificOntologies match {
    case None => context.targetOntologies
    case Some(ontIriStrings) => ontIriStrings.map(iriStr => context.targetOntologyByIri(iriStr)).toSet
  }

  /** cache to store inferencers for different strategies. */
  protected[this] def inferencingCache: LoadingCache[InfKey, Inferencers] = {
    // Every inferencer leaving the cache is closed here, so closing is tied to cache removal.
    val disposer = new RemovalListener[InfKey, Inferencers] {
      def onRemoval(notification: RemovalNotification[InfKey, Inferencers]): Unit = {
        debug(s"Closing Inferencing '${notification.getKey}' in ${AddInferences.this}")
        notification.getValue.close()
      }
    }

    val loader: CacheLoader[InfKey, Inferencers] = new CacheLoader[InfKey, Inferencers] {
      override def load(key: InfKey): Inferencers = {
        Inferencers.create(key)
      }
    }

    // Without a size limit or expiry, entries leave only when they are invalidated explicitly.
    CacheBuilder.newBuilder()
      .removalListener(disposer)
      .build(loader)
  }

  def computeImportStructure(context: TaskContext): ImportStructure = {
    val importRelations: Set[DiEdge[OWLOntology]] = context.targetOntologies flatMap { ont =>
      val loadedImports: Set[OWLOntology] = ont.directImports.toScala[Set]
      val declaredImports: Set[OWLImportsDeclaration] = ont.importsDeclarations.toScala[Set]

      val loadedIris: Set[IRI] = loadedImports.flatMap { _.idIRIs }
      // Only declared imports missing from the loaded ones trigger the warning. Loaded imports
      // with no declaration do not.
      if ((declaredImports.map(_.getIRI) -- loadedIris).nonEmpty) {
        warn(s"mismatch of declared and loaded imports for ${ont.getOntologyID}:$nl" +
          s"declared: ${declaredImports.mkString(", ")}$nl" +
          s"loaded: ${loadedImports.map(_.getOntologyID).mkString(", ")}"
        )
      }

      // Edges point from the importing ontology to the imported one. Only loaded imports become
      // edges, so a declared but unloaded import is absent from the graph.
      loadedImports.map(imported => ont ~> imported)
    }
    val importGraph = Graph.from(context.targetOntologies, importRelations)

    // topological order of the import graph, importing ontologies before the ones they import
    val topoOrder = (importGraph.topologicalSort() match {
      // An import cycle has no topological order, so the task aborts.
      case Left(cycleNode) =>
        sys.error("import cycle") // TODO proper error
      case Right(ordering) => ordering
    }).toOuter

    // the ontologies that each ontology imports transitively, excluding itself
    val importSets: Map[OWLOntology, Set[OWLOntology]] = Map() ++ importGraph.nodes.map { ontNode =>
      val ont: OWLOntology = ontNode.value
      // A depth-first traversal includes its start node, so the ontology is removed from its own
      // import set.
      ont -> (importGraph.outerNodeTraverser(ontNode, Parameters.Dfs()).toSet - ont)
    }

    // order the import sets topologically
    val importChains: Map[OWLOntology, List[OWLOntology]] = importSets.mapValues { imports =>
      // Filtering the topological order, not the import set, keeps each chain in import order,
      // with importers ahead of what they import.
      topoOrder.filter(imports.contains).toList
    }

    trace(s"import chains per ontology:$nl" +
      (importChains.toList.sortBy(_._2.length).map {case (ont, imports) =>
        s"${ont.getOntologyID}: ${imports.map(_.getOntologyID).mkString(" ")}"} mkString nl)
      )

    new ImportStructure(importGraph, importChains)
  }

  /*
   * ============================================================================================================
   *                                       EXECUTION
   * ============================================================================================================
   */

  /**
   * computes inferred axioms and adds them to the target ontology.
   */
  override def execute(context: TaskContext): Try[RefactoringResult] = managed(inferencingCache).map { (inferCache: LoadingCache[InfKey, Inferencers]) =>

    val unfilteredInfMemo: TrieMap[OWLOntology, Set[OWLAxiom] @@ UnfilteredTag] = TrieMap()

    // filter inferred axioms according to the supplied axiom filters
    def filterInferences(ont: OWLOntology): Set[OWLAxiom] @@ InferenceFilterTag = {
      // Each filter removes the axioms it matches, so an empty filter set keeps every inference.
      // This lookup fails unless the warm-up loop has already stored the ontology.
      val filterResult = inferenceFilters.foldLeft[Set[OWLAxiom]](unfilteredInfMemo(ont)){
        case (inferences, axiomPred) => inferences.filterNot(axiomPred)
      }
      filterResult.taggedWith[InferenceFilterTag]
    }

    // generate object add axioms for the given target
    def createAxiomAdditions(target: OWLOntology, axioms: Set[OWLAxiom]): Set[AddAxiom] = {
      trace(sampleDescr(axioms, "adding ", s" inferred axioms to ${target.getOntologyID}", 32))
      axioms.map(new AddAxiom(target, _))
    }

    val structure = computeImportStructure(context)
    val importChains = structure.chains

    implicit val taskContext: TaskContext = context

    implicit val infContext: InferencingContext = new InferencingContext {
      override def importStructure = structure
      override def unfilteredInferences = unfilteredInfMemo
    }

    def inferencerFor(ont: OWLOntology): Inferencers = {
      // Ontologies whose strategy yields the same key share one cached inferencer.
      val key = inferenceStrategies(ont)
      inferCache.get(key)
    }

    // caches the axioms after applying the inference filters.
    val filteredInferences: LoadingCache[OWLOntology, Set[OWLAxiom] @@ InferenceFilterTag] =
      loadingCache(filterInferences)

    val targetedOntologies = inferenceTargets(context)

    // compute all the inferences for all the chains, thereby warm up inferencing cache
    targetedOntologies foreach { targetOnt =>
      (importChains(targetOnt).reverse :+ targetOnt) map { focus =>
        // The chain lists importing ontologies before the ones they import, so reversing it and
        // appending the target reasons over the deepest imports first and the target last. For A
        // importing B importing C, A's chain is B, C, and the work runs C, B, A.
        focus -> inferencerFor(focus)
      } foreach { case (focus, inferencer) =>
        // Because getOrElseUpdate only computes the inferences when the ontology is absent, an
        // ontology shared by several chains is reasoned over once.
        unfilteredInfMemo getOrElseUpdate(
          focus,
          inferencer.inferencesFor(focus)
        )
      }
    }

    // for each context target ontology, add all inferred axioms
    val axiomAdditions = targetedOntologies.flatMap{ infTarget =>
      // The redundancy baseline is everything the imported ontologies assert, including their own
      // imports, plus their filtered inferences.
      val importInference: Set[OWLAxiom] = importChains(infTarget).flatMap { importedOnt =>
        importedOnt.axioms(Imports.INCLUDED).toScala[Set] ++ filteredInferences(importedOnt)
      }.toSet

      val targetInference = filteredInferences.get(infTarget)
      trace(s"removing ${targetInference.intersect(importInference).size} redundant inferred axioms for ${infTarget.getOntologyID}")
      // Only inferences not already covered by the imports are added, so an axiom is never added
      // to both an importer and an imported ontology.
      createAxiomAdditions(infTarget, targetInference -- importInference)
    }

    Right(axiomAdditions.toSeq)
  }.tried

}

object AddInferences {
  type AxiomPred = OWLAxiom => Boolean

  /** matches all property assertions of the form `owl:topObjectProperty(a,b)`. */
  lazy val topObjectPropertyAssertionsFilter: AxiomPred = {
    case ax: OWLObjectPropertyAssertionAxiom =>
      // Type-checked equality requires both sides to have compatible static types.
      ax.getProperty === owl.df.getOWLTopObjectProperty
    case _ =>
      false
  }
  /** matches all class membership assertions of the form `rdf:type(a,owl:Thing)`. */
  lazy val topClassAssertionsFilter: AxiomPred = {
    case ax: OWLClassAssertionAxiom =>
      ax.getClassExpression.isOWLThing
    case _ =>
      false
  }

  lazy val tautologousInferenceFilters: Set[AxiomPred] = Set(topObjectPropertyAssertionsFilter, topClassAssertionsFilter)
}
