/*
 * Turns async-http-client responses into plain records of status code, status text and body, with
 * a short printable form for logs. OKRespDesc puts 2xx responses in Right and all others in Left,
 * so callers can branch on the outcome without handling the raw Response.
 */
package org.drasalio.owlpod.util

import com.ning.http.client.Response

import scala.io.Source

package object rest {

  case class ResponseDescription(statusCode: Int, statusText: String, body: String) {

    def abbreviated(bodyHeadLines: Int = 16): String = {
      // One extra line reveals whether the body continues, so "[...]" appears only when lines were
      // dropped.
      val headLines = Source.fromString(body).getLines().toStream.take(bodyHeadLines + 1).toList
      // With the default of 16, a 20-line body gives 16 lines plus "[...]", while a body of
      // exactly 16 lines is shown whole with no mark.
      val withOmissionMarks = if (headLines.size > bodyHeadLines) headLines.take(bodyHeadLines) :+ "[...]" else headLines.take(bodyHeadLines)
      (s"Status: $statusText" :: withOmissionMarks).mkString(nl)
    }

    def abbreviated: String = abbreviated()

  }

  val RespDesc: Response => ResponseDescription = resp =>
    ResponseDescription(resp.getStatusCode, resp.getStatusText, resp.getResponseBody)

  val OKRespDesc: Response => Either[ResponseDescription, ResponseDescription] = {
    resp =>
      RespDesc(resp) match {
        // Integer division accepts any 2xx status: 204 / 100 == 2.
        case desc@ResponseDescription(code, _, _) if code / 100 == 2 => Right(desc)
        case other => Left(other)
      }
  }

}
