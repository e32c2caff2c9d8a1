package com.lanbelor.hl7v3.clients;

import java.net.URL;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.util.JAXBSource;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.ws.*;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.soap.*;
import javax.xml.ws.soap.SOAPBinding;

import com.lanbelor.hl7v3.clients.response.*;
import com.lanbelor.hl7v3.ssl.SSLConfiguration;
import com.lanbelor.hl7v3.ws.common.*;
import com.sun.xml.ws.api.message.Header;
import com.sun.xml.ws.developer.*;

/**
 * Stand-in for the HL7 v3 client library's base client: one SOAP 1.2 call through the JAX-WS RI
 * (a Dispatch to the endpoint), the body marshalled with JAXB, with the handler, the outbound
 * header, SSL and an audit record as set.
 */
public abstract class V3Client {

	public static final String NS = "urn:hl7-org:v3";
	public static final JAXBContext CONTEXT;
	static {
		try {
			CONTEXT = JAXBContext.newInstance(V3Request.class, V3Response.class, XcpdResponse.class, PixResponse.class,
					PRPAMT201302UV02Patient.class, PRPAMT201303UV02Patient.class, PRPAMT201305UV02Patient.class);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	protected final V3Request request = new V3Request();
	private URL endpoint;
	private Header outboundHeader;
	private SSLConfiguration sslConfiguration;
	private boolean auditEnabled;
	private AuditClientConfiguration auditConfiguration;
	private SOAPHandler<SOAPMessageContext> soapHandler;

	public void setEndpoint(URL endpoint){this.endpoint = endpoint;};
	public void setOutboundHeader(Header outboundHeader){this.outboundHeader = outboundHeader;};
	public void setSSLConfiguration(SSLConfiguration sslConfiguration){this.sslConfiguration = sslConfiguration;};
	public void setAuditEnabled(boolean auditEnabled){this.auditEnabled = auditEnabled;};
	public void setAuditConfiguration(AuditClientConfiguration auditConfiguration){this.auditConfiguration = auditConfiguration;};
	public void setSoapHandler(SOAPHandler<SOAPMessageContext> soapHandler){this.soapHandler = soapHandler;};
	public void setDataEntererId(II dataEnterer){request.dataEnterer = dataEnterer;};
	public void setSenderDevice(II id){request.senderDevice = id;};
	public void setSenderOrganization(II id){request.senderOrganization = id;};
	public void setReceiverDevice(II id){request.receiverDevice = id;};
	public void setReceiverOrganization(II id){request.receiverOrganization = id;};

	/** the request as operation; a call that fails on the way answers with its throwable */
	protected <T extends V3Response> T call(String operation, Class<T> type) throws Exception {
		request.operation = operation;
		T resp;
		try {
			QName port = new QName(NS, "V3Port");
			Service service = Service.create(new QName(NS, "V3Service"));
			service.addPort(port, SOAPBinding.SOAP12HTTP_BINDING, endpoint.toString());
			Dispatch<Source> dispatch = service.createDispatch(port, Source.class, Service.Mode.PAYLOAD);
			if (soapHandler != null) {
				dispatch.getBinding().setHandlerChain(List.<Handler>of(soapHandler));
			}
			if (outboundHeader != null) {
				((WSBindingProvider) dispatch).setOutboundHeaders(outboundHeader);
			}
			if (sslConfiguration != null) {
				dispatch.getRequestContext().put(JAXWSProperties.SSL_SOCKET_FACTORY, sslConfiguration.createSocketFactory());
			}
			Source answer = dispatch.invoke(new JAXBSource(CONTEXT, request));
			resp = CONTEXT.createUnmarshaller().unmarshal(answer, type).getValue();
		} catch (Exception e) {
			resp = type.getDeclaredConstructor().newInstance();
			resp.setThrowable(e);
		}
		resp.setLog(operation + " at " + endpoint + ": "
				+ (resp.getThrowable() != null ? resp.getThrowable() : resp.getAcknowledgmentTypeCode().getCode()));
		if (auditEnabled) {
			auditConfiguration.send(operation, request.dataEnterer == null ? null : request.dataEnterer.getExtension(), resp.isSuccess());
		}
		return resp;
	}
}
