// Stands in for the ksoap2 library's HttpTransportSE (no registry serves ksoap2): writes a SOAP 1.1 envelope,
// POSTs it to the URL and parses the reply's first body element into SoapObjects.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class HttpTransportSE {
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
		SoapObject request = (SoapObject) envelope.bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"")
				.append(SoapEnvelope.ENV).append("\"><soap:Body>");
		if (envelope.dotNet)
			xml.append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
		else
			xml.append("<n0:").append(request.getName()).append(" xmlns:n0=\"").append(escape(request.getNamespace())).append("\">");
		writeChildren(xml, request);
		xml.append(envelope.dotNet ? "</" : "</n0:").append(request.getName()).append("></soap:Body></soap:Envelope>");
		byte[] out = xml.toString().getBytes("UTF-8");

		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(20000);
		c.setReadTimeout(20000);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		c.setRequestProperty("SOAPAction", soapAction);
		c.setFixedLengthStreamingMode(out.length);
		try {
			OutputStream os = c.getOutputStream();
			os.write(out);
			os.close();
			int code = c.getResponseCode();
			InputStream in = code / 100 == 2 ? c.getInputStream() : c.getErrorStream();
			Element first = null;
			try {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				DocumentBuilder b = f.newDocumentBuilder();
				b.setErrorHandler(new DefaultHandler());
				Node body = b.parse(in).getElementsByTagNameNS(SoapEnvelope.ENV, "Body").item(0);
				first = body == null ? null : element(body.getFirstChild());
			} catch (Exception e) {
				if (code / 100 == 2)
					throw e;
			}
			if (first != null && "Fault".equals(first.getLocalName())) {
				Node reason = first.getElementsByTagNameNS("*", "faultstring").item(0);
				// A fault throws a plain IOException with the fault string, unlike ksoap2, which
				// represents a fault as a SoapFault.
				throw new IOException("SOAP Fault: " + (reason != null ? reason : first).getTextContent().trim());
			}
			if (code / 100 != 2 || first == null)
				throw new IOException("HTTP " + code + " from " + url);
			envelope.bodyIn = read(first);
		} finally {
			c.disconnect();
		}
	}

	private static void writeChildren(StringBuilder xml, SoapObject parent) {
		for (int i = 0; i < parent.getPropertyCount(); i++) {
			PropertyInfo p = parent.getPropertyInfo(i);
			xml.append('<').append(p.name).append('>');
			if (p.value instanceof SoapObject)
				writeChildren(xml, (SoapObject) p.value);
			else if (p.value != null)
				xml.append(escape(p.value.toString()));
			xml.append("</").append(p.name).append('>');
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The first element from n on among n and its following siblings. */
	private static Element element(Node n) {
		while (n != null && !(n instanceof Element))
			n = n.getNextSibling();
		return (Element) n;
	}

	/** An element with child elements becomes a SoapObject; a leaf becomes its text. */
	private static Object read(Element e) {
		Element child = element(e.getFirstChild());
		if (child == null)
			return e.getTextContent();
		SoapObject o = new SoapObject(e.getNamespaceURI(), e.getLocalName());
		for (; child != null; child = element(child.getNextSibling()))
			o.addProperty(child.getLocalName(), read(child));
		return o;
	}
}
