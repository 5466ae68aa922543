package org.drasalio.owlpod

import java.nio.charset.StandardCharsets.ISO_8859_1
import java.util.Properties

import better.files._
import com.google.common.cache.{CacheBuilder, CacheLoader, LoadingCache}
import org.semanticweb.owlapi.model.{IRI, OWLOntology}
import resource.Resource

import scala.compat.java8.OptionConverters._
import scala.language.implicitConversions

package object util {

  val nl: String = "\n"

  type IRIString = String
  type URIString = String

  implicit class OWLOntologyW(ont: OWLOntology) {
    /** the ontology IRI and the version IRI, where present */
    def idIRIs: Set[IRI] = (ont.getOntologyID.getOntologyIRI.asScala ++ ont.getOntologyID.getVersionIRI.asScala).toSet
  }

  implicit class BetterFileW(file: File) {
    /**
     * Rewrites CRLF line ends as LF in place. A file that might already be unixed is only rewritten
     * when it holds a CRLF. Bytes are read as ISO-8859-1, so any encoding passes through unchanged.
     */
    def ensureUnixNewlines(inputMightAlreadyBeUnixed: Boolean = true): File = {
      val text = new String(file.byteArray, ISO_8859_1)
      if (!inputMightAlreadyBeUnixed || text.contains("\r\n"))
        file.writeByteArray(text.replace("\r\n", "\n").getBytes(ISO_8859_1))
      file
    }
  }

  implicit class Tapable[A](a: A) {
    def tap(f: A => Unit): A = { f(a); a }
  }

  implicit class BooleanW(b: Boolean) {
    def swap: Boolean = !b
  }

  /** Looks values up by their class. */
  class TypeCheckMapping[K, V](mapping: Map[Class[_ <: K], V]) {
    def get(value: K): Option[V] = mapping.get(value.getClass.asInstanceOf[Class[_ <: K]])
  }
  object TypeCheckMapping {
    def apply[K, V](mappings: (Class[_ <: K], V)*): TypeCheckMapping[K, V] = new TypeCheckMapping[K, V](mappings.toMap)
  }

  def pipeCopy(source: File, target: File): Unit =
    for (in <- source.inputStream; out <- target.outputStream) in pipeTo out

  def map2JavaProperties(map: Map[String, String]): Properties =
    new Properties().tap(props => map.foreach { case (k, v) => props.setProperty(k, v) })

  object localconversions {
    implicit def boolean2String(b: Boolean): String = b.toString
    implicit def int2String(i: Int): String = i.toString
  }

  /** e.g. "adding 40 axioms: a, b [...]", listing at most `sampleSize` of the items */
  def sampleDescr(items: Iterable[_], prefix: String, suffix: String, sampleSize: Int): String = {
    val omission = if (items.size > sampleSize) " [...]" else ""
    s"$prefix${items.size}$suffix: ${items.take(sampleSize).mkString(", ")}$omission"
  }

  def loadingCache[K <: AnyRef, V <: AnyRef](compute: K => V): LoadingCache[K, V] =
    CacheBuilder.newBuilder().build[K, V](new CacheLoader[K, V] {
      override def load(key: K): V = compute(key)
    })

  /** closing a cache invalidates all its entries, which hands each of them to its removal listener */
  implicit def loadingCacheResource[K, V]: Resource[LoadingCache[K, V]] = new Resource[LoadingCache[K, V]] {
    override def close(cache: LoadingCache[K, V]): Unit = cache.invalidateAll()
  }
}
