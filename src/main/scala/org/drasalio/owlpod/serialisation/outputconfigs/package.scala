package org.drasalio.owlpod.serialisation

import java.nio.file.Path

import better.files.File
import grizzled.slf4j.Logging
import org.drasalio.owlpod.config.OutputConfig
import org.drasalio.owlpod.postprocessing.Postprocessor
import org.scalactic.Requirements._
import org.semanticweb.owlapi.formats.PrefixDocumentFormat
import org.semanticweb.owlapi.model.{OWLDocumentFormat, OWLDocumentFormatFactory}

import scala.collection.JavaConverters._
import org.drasalio.owlpod.util._

import scala.util.matching.Regex

package object outputconfigs {

  /**
   * Group 1 is non-greedy and group 2 takes only the last dot suffix, so "a.b.owl" splits into
   * "a.b" and ".owl". A name without a dot, such as "foo", leaves group 2 as null.
   */
  lazy val SuffixSplitPattern: Regex = """^(.*?)(\.[^.]+)?$""".r

  /** Overwrite source documents in their source format.
    *
    * @param postprocessors will be applied in order of their definition
    * @param skipUndeclared whether undeclared entities should be ignored
    */
  case class ReplaceSources(postprocessors: Seq[Postprocessor] = Seq(), skipUndeclared: Boolean = true) extends OutputConfig {

    /**
     * The source document is its own target, so overwriting must be allowed or nothing would be
     * written.
     */
    override val overwriteExisting = true

    override def targetLocations(sourceDoc: File, sourceFormat: OWLDocumentFormat): List[(File, OWLDocumentFormat)] = {
      List((sourceDoc, sourceFormat))
    }

  }

  /** Create output document(s) in (possibly several) target directories, in the given formats.
    * When overwriting, exactly only the provided target directories and formats are considered
    * (thus, source documents remain untouched when not explicitly given as a target format).
    *
    * @param targetFormats           the target formats in which to create new documents - empty for source document's format
    * @param formatLocations         a [[FormatLocations]] instance, describing how a base path at which to
    *                                serialise input documents is derived from the input document's location
    * @param postprocessors          will be applied in order of their definition
    * @param skipUndeclared          whether undeclared entities should be ignored
    * @param overwriteExisting       whether existing target files should be overwritten - else operation will be canceled
    *                                when existing target files are encountered
    */
  case class MultipleFormats
    (targetFormats: Set[OWLFormat.OWLFormat] = Set(),
     formatLocations: FormatLocations,
     postprocessors: Seq[Postprocessor] = Seq(),
     skipUndeclared: Boolean = true,
     overwriteExisting: Boolean = false)
    extends OutputConfig with TargetFormatOps {

    override def targetLocations(sourceDoc: File, sourceFormat: OWLDocumentFormat): Seq[(File, OWLDocumentFormat)] = {
      val basepathForFormats = formatLocations.targetBasePath(sourceDoc, sourceFormat)
      serialisationTargetMappings(basepathForFormats, sourceFormat).toSeq
    }

  }

  trait TargetFormatOps extends OWLDocumentFormatCloning with Logging {

    def targetFormats: Set[OWLFormat.OWLFormat]

    def effectiveTargetFormats(sourceFormat: OWLDocumentFormat): Set[OWLDocumentFormat] = {
      val targetFormatsWithSourceFallback =
        if (targetFormats.isEmpty) { // use source doc format
          // This throws NoSuchElementException when the source format has no registered factory.
          Set(formatFactoryForOwlapiFormat.get(sourceFormat).get)
        } else {
          targetFormats.map(formatFactoryForOwlFormat)
        }
      targetFormatsWithSourceFallback map { f => configuredDocumentFormat(sourceFormat, f) }
    }

    def adjustedTargetBasename(targetPath: File, sourceFormat: OWLDocumentFormat, targetFormat: OWLDocumentFormat): File = {
      val adjustedPath = for {
        origBase <- targetPath.nameOption
        targetSuffix <- fileSuffixForOwlapiFormat.get(targetFormat)
        adjustedBase = {
          val sourceSuffix = fileSuffixForOwlapiFormat.get(sourceFormat)
          // The source suffix is stripped before the target suffix is added. With source suffix
          // "owl" and target suffix "ttl", "onto.owl" becomes "onto.ttl". A name not ending in
          // ".owl" is kept whole and gets ".ttl" appended.
          val strippedBase = sourceSuffix.fold(origBase) { s => origBase.stripSuffix(s".$s")}
          strippedBase + s".$targetSuffix"
        }
      } yield {
        targetPath.parent / adjustedBase
      }
      adjustedPath getOrElse targetPath  // default to unchanged path when suffix is not mapped or path has no basename
    }

    def serialisationTargetMappings(baseTargetPath: File, sourceFormat: OWLDocumentFormat): Map[File, OWLDocumentFormat] = {
      val targetMappings: List[(File, OWLDocumentFormat)] = {
        effectiveTargetFormats(sourceFormat).toList map { targetFormat =>
          val adjustedTargetPath = adjustedTargetBasename(baseTargetPath, sourceFormat, targetFormat)
          adjustedTargetPath -> targetFormat
        }
      }
      // Grouping by absolute normalised path merges targets that point at the same file under
      // different spellings. Because the list comes from a Set, which mapping is "head" depends on
      // set iteration order.
      targetMappings.groupBy(_._1.path.toAbsolutePath.normalize) map { case (absTarget, mappings) =>
        mappings match {
          case (t, f) :: Nil => t -> f
          case multipleTargets if multipleTargets.size > 1 =>
            warn(s"""several requested serialisations would be written to $absTarget:
               |${mappings.mkString(nl)}
               |
               |Only ${mappings.head} will be written.
             """.stripMargin)
            mappings.head
          // groupBy never yields an empty group, so this case cannot be reached from the shown
          // code.
          case _ => sys.error("Unexpected state.")
        }
      }
    }
  }

  trait OWLDocumentFormatCloning {

    protected def configuredDocumentFormat(sourceFormat: OWLDocumentFormat, targetFormatFactory: OWLDocumentFormatFactory): OWLDocumentFormat = {
      val targetFormat = targetFormatFactory.createFormat()
      (sourceFormat, targetFormat) match {
        case (sourceWithPrefixes: PrefixDocumentFormat, targetWithPrefixes: PrefixDocumentFormat) =>
          // The target is cleared first so it ends up holding exactly the source's prefixes, not
          // the defaults its factory created.
          targetWithPrefixes.clear()
          sourceWithPrefixes.getPrefixName2PrefixMap.asScala foreach {
            case (sourcePrefix, ns) => targetWithPrefixes.setPrefix(sourcePrefix, ns)
          }
        case _ =>
      }
      targetFormat.setAddMissingTypes(sourceFormat.isAddMissingTypes)
      targetFormat
    }

  }

  trait FormatLocations {

    def targetBasePath(sourceDoc: File, sourceFormat: OWLDocumentFormat): File

  }

  /** Creates target base paths inside the source document's directory, with an infix added to the base name.
    * Unless the infix is empty, this will *not* overwrite the source document when target format matches source format.
    *
    * @param infix a string attached to the base name of the source document, preceding the format suffix
    */
  case class AddFilenameInfix(infix: String) extends FormatLocations {
    override def targetBasePath(sourceDoc: File, sourceFormat: OWLDocumentFormat): File = {
      // An empty infix leaves the base name unchanged, so a target in the source format resolves
      // to the source document itself.
      val effectiveInfix = if (infix.isEmpty) "" else s".$infix"
      val infixedBaseName = sourceDoc.name match {
        // This case must come before the next one because group 2 is null when the name has no
        // suffix. With infix "v2", "onto.ttl" becomes "onto.v2.ttl" and "onto" becomes "onto.v2".
        case SuffixSplitPattern(noExt, null) => noExt + effectiveInfix
        case SuffixSplitPattern(pre, ext) => s"$pre$effectiveInfix$ext"
      }
      sourceDoc.parent / infixedBaseName
    }
  }

  /** The target documents base paths have the same basename as the input document, in a target directory */
  case class TargetDirectory(directory: String) extends FormatLocations {

    override def targetBasePath(sourceDoc: File, sourceFormat: OWLDocumentFormat): File = {
      val dirPath = File(directory)
      val basename = sourceDoc.name
      // toRealPath throws if the directory does not exist, and the require fails if the path is
      // not a directory.
      require(File(dirPath.path.toRealPath()).isDirectory)
      dirPath / basename
    }

  }

  /** The target documents base paths are given by taking the source document's path relative to a source root
    * and attaching this relative path to a target root.
    *
    * @param sourceRoot      a directory that contains all source documents.
    *                        Any source document must be located inside or under this directory.
    * @param targetRoot      a directory where target documents will be created, at the same relative path as their
    *                        corresponding source documents, with respect to `sourceRoot`
    * @param removedPrefixes remove the given number of higher-level directory names from the relative path
    *                        before re-rooting it. (How much information to lose.)
    */
  case class PreserveRelativePaths(sourceRoot: String, targetRoot: String, removedPrefixes: Int = 0) extends FormatLocations {

    require(removedPrefixes >= 0, "cannot strip a negative count of prefixes")

    lazy val canonicalSourceRoot: Path = File(sourceRoot).path.toRealPath().toAbsolutePath.normalize

    /**
     * The first access has the side effect of creating the target root directory if it is missing.
     * It fails if the target root is a regular file.
     */
    lazy val canonicalTargetRoot: Path =
      File(targetRoot)
        .tap(tr => require(!tr.isRegularFile, s"given target root $targetRoot is a file"))
        .tap(tr => if (!tr.exists) tr.createDirectories())
        .path.toRealPath().toAbsolutePath.normalize

    override def targetBasePath(sourceDoc: File, sourceFormat: OWLDocumentFormat): File = {
      val relPath = File(canonicalSourceRoot).relativize(sourceDoc)
      val trimmedPath =
        if (removedPrefixes == 0) {
          relPath
        } else if (removedPrefixes < relPath.asScala.size) {
          relPath.subpath(removedPrefixes, relPath.asScala.size)
        } else throw sys.error(s"relative path to short to strip $removedPrefixes components: $relPath")
      File(canonicalTargetRoot.resolve(trimmedPath))
    }

  }

  case object NoOutput extends OutputConfig {
    /**
     * Returning no target locations means no document is ever written.
     */
    override def targetLocations(sourceDoc: File, sourceFormat: OWLDocumentFormat): Nil.type = Nil
    override def overwriteExisting: Boolean = false
    override def skipUndeclared: Boolean = true
    override def postprocessors: Seq[Postprocessor] = Seq.empty
  }

}
