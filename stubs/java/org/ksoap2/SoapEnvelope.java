// Stands in for the ksoap2 library's SoapEnvelope (no registry serves ksoap2): the SOAP version and the bodies.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** The reply's first body element, parsed. */
	public Object bodyIn;
	/** The request object to write. */
	public Object bodyOut;

	public SoapEnvelope(int version) {
	}
}
