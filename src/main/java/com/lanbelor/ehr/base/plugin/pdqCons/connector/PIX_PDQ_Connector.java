/*
 * Runs patient identity queries and identity feeds against PIX, PDQ and XCPD endpoints, and
 * converts between the client patient objects and either HL7 v2 or HL7 v3 message objects. Each
 * public entry point checks whether the connection config is v3 and hands off to a private v2 or
 * v3 routine. The v3 routines build a fresh client object, configure it through setToConsumer,
 * send the request, and check the reply with v3ErrorHandling for queries or
 * _v3PIXFEEDCheckResponse for feeds. The v2 routines map to database DTOs and use PdqClient,
 * Hl7AdapterUtil or Hl7Send. Timing and logging go through the Transaction and its
 * ArchiveLogMessage, and every timer or log part that is opened is closed in a finally block.
 */
package com.lanbelor.ehr.base.plugin.pdqCons.connector;

import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultXMLParser;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.parser.PipeParser;

import com.lanbelor.adapter.util.Hl7AdapterUtil;
import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.PixQID;
import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.ehr.base.common.patient.QueryError;
import com.lanbelor.ehr.base.common.patient.QueryErrorCode;
import com.lanbelor.ehr.base.interfaces.EhrBaseUser;
import com.lanbelor.ehr.base.mapper.patient.EhrPatientMapper;
import com.lanbelor.ehr.base.mapper.patient.EhrPatientMapperV3;
import com.lanbelor.ehr.base.plugin.pdqCons.mapper.EhrPatValidator;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.tool.EhrBaseTool;
import com.lanbelor.ehr.base.tool.EhrCodeMapperTool;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.lanbelor.hl7v3.clients.AuditClientConfiguration;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.clients.UpdateReasonCode;
import com.lanbelor.hl7v3.clients.V3Client;
import com.lanbelor.hl7v3.clients.XCPDInitiatingGateway;
import com.lanbelor.hl7v3.clients.response.AcknowledgementDetail;
import com.lanbelor.hl7v3.clients.response.PdqResponse;
import com.lanbelor.hl7v3.clients.response.PixResponse;
import com.lanbelor.hl7v3.clients.response.V3QueryResponse;
import com.lanbelor.hl7v3.clients.response.V3Response;
import com.lanbelor.hl7v3.clients.response.XcpdResponse;
import com.lanbelor.hl7v3.ssl.SSLConfiguration;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201305UV02Patient;
import com.lanbelor.hl7v3.ws.common.QueryResponse;
import com.lanbelor.saml.utils.ServerXUAHandler;
import com.lanbelor.translog.soap.STLSoapMsgCreatorCallBack;
import com.lanbelor.translog.soap.STLSoapUtil;
import com.lanbelor.translog.soap.contents.STLSoapTxtContent;
import com.sun.xml.ws.api.message.Headers;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.archive.log.transaction.Transaction;
import com.tmed.archive.log.transaction.TransactionTimer;
import com.tmed.cldtoehr.pat.EhrDomainClientDto;
import com.tmed.cldtoehr.pat.EhrPIDClientDto;
import com.tmed.cldtoehr.pat.EhrPatientClientDto;
import com.tmed.dto.pix.IdentityDomainDto;
import com.tmed.dto.pix.PixPatientDto;
import com.tmed.hl7.exception.DDFException;
import com.tmed.hl7.util.HL7AuditParameter;
import com.tmed.hl7.util.HL7QueryResult;
import com.tmed.hl7.util.PdqClient;
import com.tmed.hl7.util.forwardQ.Hl7Send;
import com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.w3c.dom.Element;

/**
 * Holds only static methods and keeps no state between calls, so each call builds and configures
 * its own client or connection. Being abstract, it cannot be instantiated directly.
 */
@SuppressWarnings("unchecked")
public abstract class PIX_PDQ_Connector {

	 /*
	 * choose if using HL7 v2 or v3 based connection
	 */

	public static QRsp queryPDS(SpiritHL7ConnectionCfg hl7ConCfg,
			EhrPatientClientDto patPixDomFilter, EhrDomainClientDto[] retDoms,
			String sndAppl, String sndFac, int maxResults, String msgQNameId,
			String msgQNameTxt, String msgQNameCodeSys, String pdqAlgorithm,
			EhrPatValidator patValidator, Transaction t, Element[] assertion,
			boolean useHL7v3Style, boolean dblMng, String dblMngStartDate,
			String dblMngEndDate, EhrBaseUser loggedInUsr) throws Exception {
		// The v3 branch gets only the ArchiveLogMessage from t along with the assertion, style and
		// double-management arguments. The v2 branch gets the whole Transaction so that it can add
		// timers.
		QRsp qRsp = null;
		if (hl7ConCfg.isV3Connection()) {
			qRsp = _queryPDSV3(hl7ConCfg, patPixDomFilter, retDoms, sndAppl,
					sndFac, maxResults, msgQNameId, msgQNameTxt,
					msgQNameCodeSys, pdqAlgorithm, patValidator, t.getLog(),
					assertion, useHL7v3Style, dblMng, dblMngStartDate,
					dblMngEndDate, loggedInUsr);
		} else {
			qRsp = _queryPDSV2(hl7ConCfg, patPixDomFilter, retDoms, sndAppl,
					sndFac, maxResults, msgQNameId, msgQNameTxt,
					msgQNameCodeSys, pdqAlgorithm, patValidator, loggedInUsr,
					t);
		}
		return qRsp;
	}

	/*
	 * HL7 v2 patient demographics query using PdqClient
	 */

	private static QRsp _queryPDSV2(SpiritHL7ConnectionCfg hl7ConCfg,
			EhrPatientClientDto patPixDomFilter, EhrDomainClientDto[] retDoms,
			String sndAppl, String sndFac, int maxResults, String msgQNameId,
			String msgQNameTxt, String msgQNameCodeSys, String pdqAlgorithm,
			EhrPatValidator patValidator, EhrBaseUser loggedInUsr, Transaction t)
			throws Exception {
		// This parent timer is stopped in the finally block whether the query succeeds or fails.
		// Its child timers are stopped with "SUCCESS" only on the normal path.
		TransactionTimer tt = t
				.addTimerChild("PIX_PDQ_Connector._queryPDSV2");
		Connection c = null;
		HL7QueryResult hl7QRes = null;
		QRsp qRsp = new QRsp();
		try {
			// The client DTOs are mapped to database DTOs first, because PdqClient works only with
			// PixPatientDto and IdentityDomainDto.
			TransactionTimer tt2 = tt
					.addChild("PIX_PDQ_Connector._queryPDSV2: CL->DB Mapping of Dto's");
			// Convert CL dto's ---> DB DtoInterface
			PixPatientDto db_patPixDomFilter = EhrPatientMapper
					.mapEhrPat(patPixDomFilter, t.getLog());
			IdentityDomainDto[] db_retDoms = EhrPatientMapper.mapEhrDoms(
					retDoms, t.getLog());
			tt2.stopTimer("SUCCESS");

			long startPdqClient = System.currentTimeMillis();
			TransactionTimer tt3 = tt
					.addChild("PIX_PDQ_Connector._queryPDSV2: PdqClient.query");
			// Opens the connection that the finally block closes. If this call throws, c is still
			// null and the finally block skips the close.
			c = PdqClient.getConnection(hl7ConCfg.getHl7Device(),
					hl7ConCfg.getHl7Conn(), t.getLog(), false);
			// The receiving application and facility come from the translated config values. The
			// same values go into the audit parameter, so the audit record and the message name
			// the same receiver.
			hl7QRes = PdqClient.query(
					c,
					sndAppl,
					sndFac,
					db_patPixDomFilter,
					db_retDoms, 
					maxResults,
					pdqAlgorithm, // OR or AND
					msgQNameId,
					msgQNameTxt,
					msgQNameCodeSys,
					hl7ConCfg.getAppNameTranslated(),
					hl7ConCfg.getRecFacTranslated(),
					_createAuditParam(sndAppl, sndFac,
							hl7ConCfg.getAppNameTranslated(),
							hl7ConCfg.getRecFacTranslated(), loggedInUsr));
			// A null result is turned into an EhrException with code PDQCONS, so callers never get
			// a QRsp built from a missing result.
			if (hl7QRes == null) {
				throw new EhrException(EhrExceptionCode.PDQCONS,
						"HL7QUERYRESULT_IS_NULL");
			}
			tt3.stopTimer("SUCCESS");
			t.addFine("PIX_PDQ_Connector._queryPDSV2: done in "
					+ (System.currentTimeMillis() - startPdqClient));

			TransactionTimer tt4 = tt
					.addChild("PIX_PDQ_Connector._queryPDSV2: DB->CL Mapping of Dto's");
			// Each returned PixPatientDto is mapped back to a client DTO, and patValidator is
			// applied during that mapping. The cast assumes PdqClient filled the result with
			// PixPatientDto objects.
			EhrPatientClientDto[] cl_Result = EhrPatientMapper
					.mapPixPats((PixPatientDto[]) hl7QRes
							.getDtos(), patValidator,
							t.getLog());
			qRsp.setPatients(cl_Result);
			tt4.stopTimer("SUCCESS");
		} finally {
			tt.stopTimer();
			// The connection is closed only after the timer stops, and only if getConnection
			// returned one.
			if (c != null) {
				c.close();
			}
		}
		return qRsp;
	}

	/*
	 * HL7 v3 patient demographics query using PdqV3Consumer
	 */
	public static QRsp _queryPDSV3(SpiritHL7ConnectionCfg hl7ConCfg,
			EhrPatientClientDto patPixDomFilter, EhrDomainClientDto[] retDoms,
			String sndAppl, String sndFac, int maxResults, String msgQNameId,
			String msgQNameTxt, String msgQNameCodeSys, String pdqAlgorithm,
			EhrPatValidator patValidator, ArchiveLogMessage t,
			Element[] assertion, boolean useHL7v3Style, boolean dblMng,
			String dblMngStartDate, String dblMngEndDate,
			EhrBaseUser loggedInUsr) throws Exception {
		// Opens a log part that the finally block closes with stopActPart, so the log stays
		// balanced even when the query throws.
		t.startPart(PIX_PDQ_Connector.class, "queryPDSV3");
		PdqV3Consumer consumer = new PdqV3Consumer();
		QRsp qRsp = new QRsp();
		try {
			// With double management on, the filter is mapped together with the start and end
			// dates. The same flag is passed later to mapV3Pats.
			if (dblMng) {
				EhrPatientMapperV3.mapEhrPat(patPixDomFilter, retDoms,
						consumer, t, dblMngStartDate, dblMngEndDate);
			} else {
				EhrPatientMapperV3.mapEhrPat(patPixDomFilter, retDoms,
						consumer, t);
			}
			// Endpoint, security, audit and sender/receiver settings are applied after the search
			// filter has been put on the consumer.
			setToConsumer(consumer, hl7ConCfg, sndAppl, sndFac, loggedInUsr, t,
					assertion);

			List<II> domainsReturned = EhrPatientMapperV3.mapEhrDoms(retDoms,
					t);
			consumer.setOtherIDsScopingOrganization(domainsReturned);
			// A maxResults of zero or less leaves the consumer's quantity unset, so no limit is
			// requested.
			if (maxResults > 0)
				consumer.setQuantity(maxResults);

			consumer.setMatchAlgorithm(pdqAlgorithm);

			long startPdqClient = System.currentTimeMillis();
			// v3ErrorHandling throws on a null response or on a failure that carries a throwable.
			// In other cases it may only record a QueryError in qRsp, and mapping continues.
			PdqResponse resp = consumer.findCandidatesQuery();
			v3ErrorHandling(resp, qRsp, t);

			t
					.addFine("PIX_PDQ_Connector._queryPDSV3: done in "
							+ (System.currentTimeMillis() - startPdqClient));

			// Patients are mapped even when a QueryError was recorded. A failed response can
			// therefore return both an error and whatever patients it contained.
			EhrPatientClientDto[] cl_Result = EhrPatientMapperV3.mapV3Pats(resp
					.getPatients(), patValidator, new EhrCodeMapperTool(), t,
					useHL7v3Style, dblMng);
			qRsp.setPatients(cl_Result);

		} finally {
			t.stopActPart();
		}
		return qRsp;
	}
	
	public static QRsp queryXCPD(SpiritHL7ConnectionCfg hl7ConCfg,
			EhrPatientClientDto patPixDomFilter, EhrDomainClientDto[] retDoms,
			String sndAppl, String sndFac, int maxResults, String msgQNameId,
			String msgQNameTxt, String msgQNameCodeSys, String pdqAlgorithm,
			EhrPatValidator patValidator, Transaction t, Element[] assertion,
			boolean useHL7v3Style, String recOrg, String regDomain,
			EhrBaseUser loggedInUsr) throws Exception {
		
		TransactionTimer tt = t.addTimerChild("PIX_PDQ_Connector.queryXCPD");
		// XCPD is supported only over a v3 connection. A v2 config is rejected with
		// USED_HL7_CONN_NOT_V3 before any request is built.
		if (!hl7ConCfg.isV3Connection()) {
			throw new EhrException(EhrExceptionCode.PDQCONS,
					"USED_HL7_CONN_NOT_V3");
		}
		
		XCPDInitiatingGateway consumer = new XCPDInitiatingGateway();
		QRsp qRsp = new QRsp();
		try {
			TransactionTimer tt2 = tt.addChild("PIX_PDQ_Connector.queryXCPD: CL-> V3 Filling up XCPDInitiatingGateway");
			
			EhrPatientMapperV3.mapEhrPat(patPixDomFilter, retDoms,
					consumer, t);
			setToConsumer(consumer, hl7ConCfg, sndAppl, sndFac, loggedInUsr,
					t.getLog(), assertion);
			
			List<II> domainsReturned = EhrPatientMapperV3.mapEhrDoms(retDoms, t.getLog());
			consumer.setOtherIDsScopingOrganization(domainsReturned);
			
			// The author/performer device id is set only for a non-blank regDomain, and it uses
			// regDomain as the root with no extension.
			if (regDomain != null && regDomain.trim().length() > 0) {
				II identifier = new II();
				identifier.setRoot(regDomain);
				consumer.setAuthorOrPerformerDeviceId(identifier);
			}
			tt2.stopTimer("SUCCESS");

			long startPdqClient = System.currentTimeMillis();
			
			TransactionTimer tt3 = tt.addChild("PIX_PDQ_Connector.queryXCPD: PdqV3Consumer.crossGatewayPatientDiscovery");
			// Errors are checked by the same v3ErrorHandling used for PDQ, so a MITGT or TRIG
			// failure becomes a QueryError on qRsp rather than an exception.
			XcpdResponse resp = consumer.crossGatewayPatientDiscovery();
			v3ErrorHandling(resp, qRsp, t.getLog());
			tt3.stopTimer("SUCCESS");
			
			t.addFine("PIX_PDQ_Connector.queryXCPD: done in "
					+ (System.currentTimeMillis() - startPdqClient));
			
			TransactionTimer tt4 = tt.addChild("PIX_PDQ_Connector.queryXCPD: PdqResponse->CL Mapping of Dto's");
			EhrPatientClientDto[] cl_Result = EhrPatientMapperV3.mapV3XCPDPats(resp
					.getPatients(), patValidator, new EhrCodeMapperTool(), t,
					useHL7v3Style);
			qRsp.setPatients(cl_Result);
			tt4.stopTimer("SUCCESS");
		}
		finally {
			// The parent timer is stopped here on every path. The stage timers tt2 to tt4 are
			// stopped only when their stage completes.
			tt.stopTimer();
		}
		return qRsp;
	}

	/*
	 * HL7 PIX query for a patient given an ID, over a v2 or v3 connection
	 */

	public static HashMap<String, ArrayList<EhrPIDClientDto>> queryPIX(
			PixQID pixQId, SpiritHL7ConnectionCfg hl7ConCfg, String sndAppl,
			String sndFac, String mqnIdentifier, String mqnText,
			String mqnCodSys, EhrDomainClientDto[] retDoms,
			EhrPatValidator patValidator, Element[] assertion, Transaction t, EhrBaseUser loggedInUsr)
			throws Exception {
		HashMap<String, ArrayList<EhrPIDClientDto>> resultMap = null;

		// The keys of the returned map group the patient IDs by domain. The v3 path keys by
		// identifier root or by the query domain, while the v2 path keeps the keys chosen by
		// Hl7AdapterUtil.
		if (hl7ConCfg.isV3Connection()) {
			resultMap = _queryPIXV3(pixQId, hl7ConCfg, sndAppl, sndFac,
					mqnIdentifier, mqnText, mqnCodSys, retDoms, patValidator,
					assertion, t, loggedInUsr);

		} else {
			resultMap = _queryPIXV2(pixQId, hl7ConCfg, sndAppl, sndFac,
					mqnIdentifier, mqnText, mqnCodSys, retDoms, patValidator, t);
		}
		return resultMap;
	}

	private static HashMap<String, ArrayList<EhrPIDClientDto>> _queryPIXV2(
			PixQID pixQId, SpiritHL7ConnectionCfg hl7ConCfg, String sndAppl,
			String sndFac, String mqnIdentifier, String mqnText,
			String mqnCodSys, EhrDomainClientDto[] retDoms,
			EhrPatValidator patValidator, Transaction t) throws Exception {
		// The v2 PIX path maps the requested domains to database DTOs and sends the query through
		// Hl7AdapterUtil instead of a v3 consumer.
		long start = System.currentTimeMillis();
		// Convert CL dto's ---> DB DtoInterface
		IdentityDomainDto[] db_retDoms = EhrPatientMapper.mapEhrDoms(retDoms,
				t.getLog());
		HashMap<String, ArrayList<Hl7PatId>> resultMap = null;

		// replace the Logtimer with the Transactiontimer
		TransactionTimer tm = t.getLog().getTransactionTimer();
		// The log's timer is swapped for the transaction timer, so timings recorded inside
		// Hl7AdapterUtil land in this transaction. The original timer is put back right after the
		// query.
		t.getLog().setTransactionTimer(t.getTimer());

		resultMap = (new Hl7AdapterUtil(t.getLog())).queryPix(pixQId,
				hl7ConCfg, sndAppl, sndFac, mqnIdentifier, mqnText, mqnCodSys,
				db_retDoms);
		t.getLog().setTransactionTimer(tm);
		t.addFine("PIX_PDQ_Connector._queryPIXV2: done in "
				+ (System.currentTimeMillis() - start));
		
		// The Hl7PatId lists are converted to client PID DTOs, with their types flagged but not
		// validated.
		return _convertHl7PatIdMapToPixDtoMap(resultMap, patValidator, t);

	}

	private static HashMap<String, ArrayList<EhrPIDClientDto>> _queryPIXV3(
			PixQID pixQId, SpiritHL7ConnectionCfg hl7ConCfg, String sndAppl,
			String sndFac, String mqnIdentifier, String mqnText,
			String mqnCodSys, EhrDomainClientDto[] retDoms,
			EhrPatValidator patValidator, Element[] assertion, Transaction t, EhrBaseUser loggedInUsr)
			throws Exception {
		long start = System.currentTimeMillis();
		PixV3Consumer consumer = new PixV3Consumer();
	
		// Convert CL domains ---> v3 identifiers
		List<II> domainsReturned = EhrPatientMapperV3.mapEhrDoms(retDoms,
				t.getLog());

		// The consumer is fully configured before the query ID is built and the request is sent.
		setToConsumer(consumer, hl7ConCfg, sndAppl, sndFac, loggedInUsr,
				t.getLog(), assertion);

		/**
		 * queryPID to be the Pid we've received on the MPI
		 */
		II queryId = EhrPatientMapperV3.mapEhrPID(pixQId.getPid().createPix());

		// The query ID is the client PID created from pixQId and then mapped to a v3 II. The
		// requested domains limit which identifiers the manager returns.
		PixResponse resp = consumer.getIdentifiersQuery(queryId,
				domainsReturned);
		t.addFine("PIX_PDQ_Connector._queryPIXV3: done in "
				+ (System.currentTimeMillis() - start));
		
		// The result map is created before the null check so that the "204" branch below can
		// return it empty.
		HashMap<String, ArrayList<EhrPIDClientDto>> rspMap = new HashMap<String, ArrayList<EhrPIDClientDto>>();
		
		if (resp == null) {
			throw new EhrException(EhrExceptionCode.PIXCONS,
					"HL7QUERYRESULT_IS_NULL");
		}
		t
				.addInfo("PIX_PDQ_Connector._queryPIXV3: query success: "
						+ resp.isSuccess());				
		
		if (resp.getLog() != null) {
			t.addFine(resp.getLog());
		}
		
		// A successful response has its identifiers grouped into rspMap. The query PID is then
		// added as well if the manager did not return it, or if it answered "NF".
		if (resp.isSuccess()) {
			
			/*
			 * make sure the queryPID object is returned in the result list
			 * [if queryPID is returned in result list MPI(PIX) already contains this PID]
			 */				
			
			// we need to know if the queryPID was found in result list
			// or if we have to add it to rspMap 
			String qPID_DomId = pixQId.getPid().getDomainId();
			boolean usedNS = false; //indicate the domain id we used: NS or UNIV ID
			// When the query PID has no universal domain ID, its namespace is used instead, and
			// usedNS makes the comparison below use namespaces too.
			if (qPID_DomId == null || qPID_DomId.trim().length() == 0) {
				qPID_DomId = pixQId.getPid().getNameSpace();
				usedNS = true;
			}
			// Identity is patient ID concatenated with the domain. For example, patId "123" with
			// an empty universal ID and namespace "NS1" gives "123NS1", which is matched against
			// each returned ID plus its namespace.
			String queryPID_ident = pixQId.getPid().getPatId() + qPID_DomId;

			if (t.shouldLog(Level.FINE))
				t.addFine("PIX_PDQ_Connector._queryPIXV3: check if queryPID is returned in result with queryPID_ident= " + queryPID_ident); 
			
			boolean needToAddQueryPID = true;
			
			// check returned PID and Other ID's
			
			List<II> allResultPids = new ArrayList<II>();
			// Both the primary patient IDs and the other IDs are collected into one list, and each
			// is treated the same way.
			if (resp.getPatientIds() != null) {
				allResultPids.addAll(resp.getPatientIds());
			}
			if (resp.getOtherIds() != null) {
				allResultPids.addAll(resp.getOtherIds());
			}
			
			if (allResultPids != null && allResultPids.size() > 0) {
				for (int i = 0; i < allResultPids.size(); i++) {
					II matchingId = allResultPids.get(i);	
					// patIDs are grouped by root inside rspMap

					if (rspMap.get(matchingId.getRoot()) == null) {
						rspMap.put(matchingId.getRoot(),
								new ArrayList<EhrPIDClientDto>());
					}
					// Convert v3 patient ID ---> CL patient ID
					EhrPIDClientDto rspPID_Dto = EhrPatientMapperV3.mapPix(
							matchingId, patValidator, new EhrCodeMapperTool(),
							t.getLog());
					rspMap.get(matchingId.getRoot()).add(rspPID_Dto);

					// check the returned Ids to have queryId
					
					// reset domainId to NS if needed
					String rspPID_DomId = rspPID_Dto.getDomain().getAuthUniversalID();
					// The domain part of each returned ID is chosen the same way as for the query
					// PID, so both sides of the comparison use the same kind of domain ID.
					if (usedNS) {
						rspPID_DomId = rspPID_Dto.getDomain().getAuthNamespaceID();
					}
					String rspPID_ident = rspPID_Dto.getPatientID() + rspPID_DomId;
					
					if (t.shouldLog(Level.FINE))
						t.addFine("PIX_PDQ_Connector._queryPIXV3: rspPID_ident= " + rspPID_ident);

					// A single match anywhere in the list is enough to keep the query PID out of
					// the result, so it is never added twice.
					if (queryPID_ident.equals(rspPID_ident) ) {
						needToAddQueryPID = false; // queryId was found in returned result --> don't add it
						t.addFine("PIX_PDQ_Connector._queryPIXV3: queryPID found --> NOT adding to result");
					}

				}
			} else {
				// maybe we have no returned PID's in rsp, but a queryRsp.code="NF" ?
				String queryRspCode = resp.getQueryResponseCode().getCode();
				if (t.shouldLog(Level.FINE))
					t.addFine("PIX_PDQ_Connector._queryPIXV3: no PID's found in a success response --> checking queryRspCode ("+queryRspCode+")");
				// With no IDs returned, only the query response code "NF" causes the query PID to
				// be added. Any other code leaves the map empty.
				if ("NF".equals(queryRspCode)) {
					if (t.shouldLog(Level.FINE))
						t.addFine("PIX_PDQ_Connector._queryPIXV3: NF --> adding queryPID to result");
					needToAddQueryPID = true;
				}
				else {
					// any other response code: don't add the queryPID
					needToAddQueryPID = false;
				}
			}
			
			// The query PID is stored under qPID_DomId, which is its universal ID or its
			// namespace. That key may differ from the root keys used for the returned IDs.
			if (needToAddQueryPID) {
				if (t.shouldLog(Level.FINE))
					t.addFine("PIX_PDQ_Connector._queryPIXV3: adding queryPID to result");
				
				EhrPIDClientDto queryPIDDto = pixQId.getPid().createPix();
				// The added query PID is only type-flagged by the validator, like the IDs
				// converted from the response.
				patValidator.flagEhrPidType(queryPIDDto, t.getLog());
				if (rspMap.get(qPID_DomId) == null) {
					rspMap.put(qPID_DomId, new ArrayList<EhrPIDClientDto>());
				}
				rspMap.get(qPID_DomId).add(queryPIDDto);
			}
			
		} else {
			// response was a fault or a ERR response
			List<AcknowledgementDetail> ackDetails = resp.getAcknowledgementDetails();
			// A failed response whose acknowledgement details include detail code "204" is treated
			// as patient-not-found, and an empty map is returned instead of an exception.
			if (ackDetails != null) {
				for (AcknowledgementDetail ackDetail: ackDetails) {
					if ("204".equals(ackDetail.getDetailCode().getCode())) {
						t.addInfo("PIX_PDQ_Connector._queryPIXV3: ACK-TYPE-CODE= AE, but ACK-DETAIL-CODE= 204 --> this is a 'Patient not found'");
						// return empty rspmap -> because there was no patient found
						return rspMap;
					}
				}
			}
			// Any other failure is rethrown as an EhrException with code PIXCONS that wraps the
			// response's throwable.
			Throwable th = resp.getThrowable();
			throw new EhrException(EhrExceptionCode.PIXCONS, th);
		}

		return rspMap;
	}

	/*
	 * send an HL7 message over an HL7v2 connection
	 */

	public static void sendHL7v2Message(int msgType, EhrPatientClientDto pat,
			SpiritHL7ConnectionCfg primPixFeedCfg,
			SpiritHL7ConnectionCfg[] addPixFeedCfg, String sndApp,
			String sndFac, String hl7Version, EhrBaseUser loggedInUsr,
			String reasonCode, Transaction t) throws Exception {
		// Convert CL dto's ---> DB DtoInterface
		PixPatientDto db_Pat = EhrPatientMapper.mapEhrPat(pat, t.getLog());
		// Check for extended obj to pass to hl7 link msg
		if (msgType == 40 || msgType == 43)
		{
			// For message types 40 and 43 the patient's ext object must be a second client
			// patient. It is mapped and attached to the database DTO so that the message can carry
			// both patients.
			PixPatientDto db_Pat_donor = EhrPatientMapper.mapEhrPat((EhrPatientClientDto) pat
					.getExtObj(), t.getLog());
			db_Pat.setExtObj(db_Pat_donor);
		}
		// The user's audit name goes into the message. Without a logged-in user, null is passed.
		String usrName = loggedInUsr != null?loggedInUsr.getUserAuditName():null;
		Message msg = EhrPatientMapper.createHL7Message(msgType, db_Pat,
				sndApp, sndFac, hl7Version, usrName, reasonCode, t.getLog());
		String locWorkDom = null;
		// The NullPointerException catch covers a missing local PID or a missing domain anywhere
		// in the chain. In that case the send goes ahead with a null locWorkDom.
		try {
			locWorkDom = pat.getLocalPIPID().getDomain().getAuthUniversalID();
		} 
		catch (NullPointerException e) {
			t.addWarn("PIX_PDQ_Connector.sendHL7v2Message: no locWorkDom found for Patient -> null is passed to HL7Send");
		}
		_sendHL7v2Message(msg, primPixFeedCfg, addPixFeedCfg, sndApp, sndFac,
				locWorkDom, t);
	}

	private static void _sendHL7v2Message(Message msg,
			SpiritHL7ConnectionCfg primPixFeedCfg,
			SpiritHL7ConnectionCfg[] addPixFeedCfg, String sndApp,
			String sndFac, String locWorkDom, Transaction t) throws Exception {

		// log to audit log
		GenericParser genparser = new GenericParser();
		// The full message is always logged at info level in the generic encoding. The XML
		// encoding is built only when FINE logging is enabled.
		t.addInfo("PIX_PDQ_Connector._sendHL7v2Message: msg (generic)= "
				+ genparser.encode(msg));

		if (t.shouldLog(Level.FINE)) {
			DefaultXMLParser xmlparser = new DefaultXMLParser();
			t.addFine("PIX_PDQ_Connector._sendHL7v2Message: msg (xml)= \n\n"
					+ xmlparser.encode(msg));
		}

		// One Hl7Send instance is reused for every destination and is closed after each one.
		Hl7Send send = new Hl7Send();

		// primary destination
		try {
			// A failure on the primary destination throws before any additional destination is
			// tried.
			send.connect(primPixFeedCfg, t.getLog());
			// replace the Logtimer with the Transactiontimer
			TransactionTimer orgTimer = t.getLog().getTransactionTimer();
			// Only the primary send runs under the transaction timer. The additional sends below
			// keep the log's own timer.
			t.getLog().setTransactionTimer(t.getTimer());

			Message rspMsg = send.sendHl7(t.getLog(), primPixFeedCfg, msg,
					true, false, sndApp, sndFac, locWorkDom);

			// set original timer back
			t.getLog().setTransactionTimer(orgTimer);

			// throws exception if the ack status is not success
			Hl7Send.checkResponse(rspMsg, t.getLog(), genparser);
			t.addInfo("PIX_PDQ_Connector._sendHL7v2Message: success sending to prim. FeedDest.: "
					+ primPixFeedCfg.getConnCfgName());
		} catch (DDFException ddf) {
			throw new EhrException(EhrExceptionCode.PAM_DDF, ddf);
		} catch (Exception e) {
			t
					.addError("PIX_PDQ_Connector._sendHL7v2Message: Error Sending to prim. FeedDest.: "
							+ primPixFeedCfg.getConnCfgName());
			// Any other failure, including a failed acknowledgement from checkResponse, is logged
			// with the destination name and passed to EhrBaseTool.throwEhrException with code
			// ADTSRC.
			EhrBaseTool.throwEhrException(
					"PIX_PDQ_Connector._sendHL7Message",
					EhrExceptionCode.ADTSRC, e, t);
		} finally {
			send.closeConnection();
		}
		// additional destinations
		if (addPixFeedCfg == null || addPixFeedCfg.length == 0) {
			// With no additional destinations configured, the method returns after the primary
			// send.
			t.addInfo("PIX_PDQ_Connector._sendHL7v2Message: no additional FeedDest. configurated.");
			return;
		}
		// Additional destinations are best-effort: each failure is logged and its name appended,
		// and the loop goes on. For example, two failed configs "A" and "B" give "A, B, ".
		String errDst = "";
		for (int i = 0; i < addPixFeedCfg.length; i++) {
			try {
				send.connect(addPixFeedCfg[i], t.getLog());
				Message rspMsg = send.sendHl7(t.getLog(), addPixFeedCfg[i],
						msg, true, false, sndApp, sndFac, locWorkDom);
				// throws exception if the ack status is not success
				Hl7Send.checkResponse(rspMsg, t.getLog(), genparser);
				t
						.addInfo("PIX_PDQ_Connector._sendHL7v2Message: success sending to add. FeedDest.: "
								+ addPixFeedCfg[i].getConnCfgName());
			} catch (Exception e) {
				t
						.addError(
								"PIX_PDQ_Connector._sendHL7v2Message: error sending to add FeedDest.: "
										+ addPixFeedCfg[i].getConnCfgName(), e);
				// add additional dest. to error list,
				// but use all of the other dest. nevertheless
				errDst += addPixFeedCfg[i].getConnCfgName() + ", ";
			} finally {
				send.closeConnection();
			}
		}
		// After all additional destinations have been tried, one exception lists every one that
		// failed.
		if (errDst.length() > 0) {
			throw new EhrException(EhrExceptionCode.ADTSRC,
					"Failed to send to: " + errDst);
		}
	}

	private static HashMap<String, ArrayList<EhrPIDClientDto>> _convertHl7PatIdMapToPixDtoMap(
			HashMap<String, ArrayList<Hl7PatId>> map,
			EhrPatValidator patValidator, Transaction t) throws Exception {
		// A new map is built with the same keys as the v2 result. Each Hl7PatId is turned into a
		// client PID DTO.
		HashMap<String, ArrayList<EhrPIDClientDto>> newMap = new HashMap<String, ArrayList<EhrPIDClientDto>>();
		Iterator<String> it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			ArrayList<Hl7PatId> hl7s = map.get(key);
			ArrayList<EhrPIDClientDto> dtos = new ArrayList<EhrPIDClientDto>();
			Iterator<Hl7PatId> it2 = hl7s.iterator();
			while (it2.hasNext()) {
				EhrPIDClientDto dto = it2.next().createPix();
				// only flag the PID type, no validation
				patValidator.flagEhrPidType(dto, t.getLog());
				dtos.add(dto);
			}
			newMap.put(key, dtos);
		}
		return newMap;
	}
	
	/*
	 * v3ErrorHandling -- checks for error codes and throws exceptions or sets a query error in Rsp
	 * 
	 * MITGT / TRIG reasons of a failed response are set as QueryError in the QRsp.
	 */
	
	public static void v3ErrorHandling(V3QueryResponse resp, QRsp qRsp,
			ArchiveLogMessage t) throws EhrException {
		// The null case is reported with XCPDCONS for every caller, PDQ included.
		if (resp == null) {
			throw new EhrException(EhrExceptionCode.XCPDCONS,
					"HL7QUERYRESULT_IS_NULL");
		}
		t
				.addInfo("PIX_PDQ_Connector._v3ErrorHandling: query success: "
						+ resp.isSuccess());
		if (resp.getLog() != null) {
			t.addFine("PIX_PDQ_Connector._v3ErrorHandling: V3ResponseLog= "
					+ resp.getLog());
		}
		// Even a successful response is scanned for W or E acknowledgement details, which are
		// recorded as a QueryError.
		if (resp.isSuccess()) {
			_processAckDetails(resp, qRsp, t);
		} else {
			String typeCode = null;
			String code = null;
			String codeSystem = null;
			// MITGT takes precedence over TRIG, and only the first reason in the list supplies the
			// code and code system.
			if (resp.getMitigatedReason() != null
					&& resp.getMitigatedReason().size() > 0) {
				t.addFine("PIX_PDQ_Connector._v3ErrorHandling: found MITGT");
				typeCode = "MITGT";
				code = resp.getMitigatedReason().get(0).getCode();
				codeSystem = resp.getMitigatedReason().get(0).getCodeSystem();
			} else if (resp.getTriggerReason() != null
					&& resp.getTriggerReason().size() > 0) {
				t.addFine("PIX_PDQ_Connector._v3ErrorHandling: found TRIG");
				typeCode = "TRIG";
				code = resp.getTriggerReason().get(0).getCode();
				codeSystem = resp.getTriggerReason().get(0).getCodeSystem();
			}

			// A MITGT or TRIG failure is not thrown. It is stored on qRsp with class "ACT", mood
			// "RQO", the acknowledgement details and the query response code.
			if (typeCode != null) {
				// failed response with MITGT or TRIG
				QueryError qe = new QueryError();
				qe.setClassCode("ACT");
				qe.setMoodCode("RQO");

				qe.setAckTypeCode(typeCode);
				qe.setAcknowledgementDetail(EhrPatientMapperV3
						.mapAcknowledgementDetail(resp
								.getAcknowledgementDetails()));
				qe.setQueryResponseCode(resp.getQueryResponseCode().getCode());

				QueryErrorCode qec = new QueryErrorCode();
				qe.setQueryErrorCode(qec);

				qec.setCode(code);
				qec.setCodeSystem(codeSystem);

				qRsp.setQueryError(qe);

				if (t.shouldLogFinest()) {
					t.addFinest("PIX_PDQ_Connector._v3ErrorHandling: QueryError parsed"
							+ "\n" + qe);
				}
			} else if (resp.getThrowable() != null) {
				t
						.addFine("PIX_PDQ_Connector._v3ErrorHandling: neither 'MITTGT' nor 'TRIG' found -> other error occured");
				Throwable th = resp.getThrowable();
				throw new EhrException(EhrExceptionCode.XCPDCONS, th);
			} else
				// failed resp. without MITGT, TRIG or throwable, but maybe W or E 
			{
				// A failed response with no reason and no throwable is handled like a success. It
				// yields a QueryError only if its details contain W or E.
				_processAckDetails(resp, qRsp, t);
			}

		}
	}
	
	// process AcknowledgementDetail and set them as problems in QRsp if they are either W or E
	// in QueryError
	
	private static void _processAckDetails(V3QueryResponse resp, QRsp qRsp, ArchiveLogMessage t) {
		// Sets a QueryError on qRsp only when at least one mapped acknowledgement detail has type
		// W or E. Otherwise qRsp is left unchanged.
		boolean W_or_E = false;
		
		List<com.lanbelor.ehr.base.common.patient.AcknowledgementDetail> ackDetails = EhrPatientMapperV3
				.mapAcknowledgementDetail(resp
						.getAcknowledgementDetails());
		
		if (ackDetails != null && ackDetails.size() > 0) {
			
			// search for W or E in acknowledgment details
			for (com.lanbelor.ehr.base.common.patient.AcknowledgementDetail ackDetail : ackDetails) {
				String ackDetailTypeCode = ackDetail.getTypeCode();
				// The first W or E ends the search. That single detail is enough to keep all the
				// details in the error.
				if ("W".equals(ackDetailTypeCode) || "E".equals(ackDetailTypeCode)) {
					W_or_E = true;
					break;
				}
			}

			
			if (W_or_E) {
				// response with W, E in AcknowledgementDetail
				
				QueryError qe = new QueryError();
				qe.setClassCode("ACT");
				qe.setMoodCode("RQO");

				// The ack type code is taken from the response itself, unlike the MITGT and TRIG
				// path, which uses the reason type.
				qe.setAckTypeCode(resp.getAcknowledgmentTypeCode().getCode());
				qe.setAcknowledgementDetail(ackDetails);
				
				// set query response code
				String qRspCode = (resp.getQueryResponseCode() != null) ? resp.getQueryResponseCode().getCode() : QueryResponse.AE.name();
				
				// When the response has no query response code, the name of QueryResponse.AE is
				// used.
				qe.setQueryResponseCode(qRspCode);

				qRsp.setQueryError(qe);
				
			}
		}
		
	}

	/*
	 * v3: check the Ack detail code
	 */
		
	private static void _v3PIXFEEDCheckResponse(V3Response resp,
			ArchiveLogMessage t) throws Exception {
		// Used by every v3 feed send. It returns normally only when the acknowledgement type is
		// "CA" and otherwise always throws.
		if (resp == null) {
			throw new EhrException(EhrExceptionCode.ADTSRC,
					"HL7PIXFEEDRESPONSE_IS_NULL");
		}
		t
				.addInfo("PIX_PDQ_Connector._v3PIXFEEDCheckResponse: feed success: "
						+ resp.isSuccess());
		if (resp.getLog() != null) {
			t
					.addFine("PIX_PDQ_Connector._v3PIXFEEDCheckResponse: V3ResponseLog= "
							+ resp.getLog());
		}
		// A response without an acknowledgement type code raises a plain Exception, not an
		// EhrException.
		if (resp.getAcknowledgmentTypeCode() != null
				&& resp.getAcknowledgmentTypeCode().getCode() != null) {
			final String ackCode = resp.getAcknowledgmentTypeCode().getCode();
			if (t.shouldLog(Level.FINE))
				t
						.addFine("PIX_PDQ_Connector._v3PIXFEEDCheckResponse: received ACK-Status: "
								+ ackCode);
			// "CA" is the only acknowledgement code treated as success.
			if ("CA".equals(ackCode)) {
				t
						.addInfo("PIX_PDQ_Connector._v3PIXFEEDCheckResponse: checkResponse is 'CA' -> success !");
				return;
			} else {
				t
						.addError("PIX_PDQ_Connector._v3PIXFEEDCheckResponse: checkResponse is NOT 'CA' -> failed !, rsp Value :"
								+ ackCode);

				/*
				 * collect the first W or E ACK detail; code DDF means declared different
				 */
				// log ACK details
				String errMsg = "No ackDetails found !!!";
				// The acknowledgement details are scanned to build the error text, and only the
				// first W or E detail is used.
				List<com.lanbelor.ehr.base.common.patient.AcknowledgementDetail> ackDetails = EhrPatientMapperV3
						.mapAcknowledgementDetail(resp
								.getAcknowledgementDetails());
				if (ackDetails != null && ackDetails.size() > 0) {
					for (com.lanbelor.ehr.base.common.patient.AcknowledgementDetail ackDetail : ackDetails) {
						String ackDetailTypeCode = ackDetail.getTypeCode();
						if ("W".equals(ackDetailTypeCode)
								|| "E".equals(ackDetailTypeCode)) {
							// errMsg keeps its default text unless the detail has text. Location
							// and code are appended to whatever errMsg holds at that point.
							if (ackDetail.getText() != null) {
								errMsg = "Text: " + ackDetail.getText();
							}
							if (ackDetail.getLocation() != null) {
								errMsg += ", Location: "
										+ ackDetail.getLocation();
							}
							String code = ackDetail.getCode();
							if (code != null) {
								errMsg += ", Code: " + code;

								// A detail code of "DDF" throws PAM_DDF at once, which replaces
								// the generic ADTSRC_FEED error.
								if ("DDF".equals(code)) {
									throw new EhrException(
											EhrExceptionCode.PAM_DDF,
											"declared different found");
								}
							}
							break;
						}
					}

				}
				t
						.addError("PIX_PDQ_Connector._v3PIXFEEDCheckResponse: checkResponse: errMsg: "
								+ errMsg);
				// The exception carries both the acknowledgement code and the collected detail
				// text.
				throw new EhrException(EhrExceptionCode.ADTSRC_FEED,
						"ACK status:" + ackCode + ", ACK detail: " + errMsg);
			}
		} else {
			throw new Exception(
					"PIX_PDQ_Connector._v3PIXFEEDCheckResponse: ACK status NOT Found in Response");
		}
	}

	public static void sendPIXFeedMsg(int msgType, EhrPatientClientDto pat,
			SpiritHL7ConnectionCfg primPixFeedCfg,
			SpiritHL7ConnectionCfg[] addPixFeedCfg, String sndApp,
			String sndFac, String hl7Version, EhrBaseUser loggedInUsr,
			String reasonCode, Transaction t, Element[] assertion,
			boolean useHL7v3Style) throws Exception {
		// On v3, the message type picks the feed operation, and types not listed here send
		// nothing. The additional feed configs are used only on the v2 path.
		if (primPixFeedCfg.isV3Connection()) {
			if (msgType == 1 ||
					msgType == 4 ||
					msgType == 5 ||
					msgType == 28) {
				_sendHL7v3_recordAdded(pat, primPixFeedCfg, sndApp, sndFac,
						loggedInUsr, reasonCode, t.getLog(), assertion,
						useHL7v3Style);
			} 
			else if (msgType == 8 ||
					msgType == 31) {
				_sendHL7v3_recordRevised(pat, primPixFeedCfg, sndApp, sndFac,
						loggedInUsr, reasonCode, t, assertion, useHL7v3Style);
			} 
			else if (msgType == 40) {
				_sendHL7v3_duplicatesResolved(pat, primPixFeedCfg, sndApp, sndFac,
						loggedInUsr, reasonCode, t, assertion, useHL7v3Style);
			}
			else if (msgType == 43) {
				// Type 43 ignores the caller's reasonCode and forces "XPID", which makes
				// _sendHL7v3_duplicatesResolved call linkPatients.
				_sendHL7v3_duplicatesResolved(pat, primPixFeedCfg, sndApp, sndFac,
						loggedInUsr, "XPID", t, assertion, useHL7v3Style);
			}
			else if (msgType == 23) {
				_sendHL7v3_recordNullified(pat, primPixFeedCfg, sndApp, sndFac,
						loggedInUsr, reasonCode, t.getLog(), assertion, useHL7v3Style);
			}
		} else {
			sendHL7v2Message(msgType, pat, primPixFeedCfg, addPixFeedCfg,
					sndApp, sndFac, hl7Version, loggedInUsr, reasonCode, t);
		}
	}
	
	public static V3Response _sendHL7v3_recordAdded(EhrPatientClientDto pat,
			SpiritHL7ConnectionCfg primPixFeedCfg, String sndApp,
			String sndFac, EhrBaseUser loggedInUsr, String reasonCode,
			ArchiveLogMessage t, Element[] assertion, boolean useHL7v3Style)
			throws Exception {
		// The outer log part covers the whole send. Inner parts separate consumer setup, the send
		// and the response check, and each is closed on its own.
		t.startPart(PIX_PDQ_Connector.class, "sendHL7v3RecordAdded");

		PixV3Consumer consumer = new PixV3Consumer();
		V3Response resp = new V3Response();
		try {
			t.startPart(PIX_PDQ_Connector.class, "createPixV3Consumer");
			PRPAMT201301UV02Patient patient = EhrPatientMapperV3
					.convertEhrPatientClientDto2PRPAMT201301UV02Patient(pat,
							useHL7v3Style);
			setToConsumer(consumer, primPixFeedCfg, sndApp, sndFac,
					loggedInUsr, t, assertion);
			
			t.stopActPart();

			long startPixClient = System.currentTimeMillis();
			t.startPart(PIX_PDQ_Connector.class, "processRecordAdded");
			try {
				UpdateReasonCode urc = null;
				// A blank or null reasonCode sends no reason. Any other value must match an
				// UpdateReasonCode constant name exactly, or valueOf throws
				// IllegalArgumentException.
				if (reasonCode != null && reasonCode.trim().length() > 0) {
					urc = UpdateReasonCode.valueOf(reasonCode);
				}
				// The two null arguments are passed unchanged. Only the patient and the optional
				// reason are filled in.
				resp = consumer.recordAdded(patient, null, null, urc);
			} finally {
				t.stopActPart();
			}		
			t.startPart(PIX_PDQ_Connector.class, "checkV3Response");
			try {
				// The response check throws unless the acknowledgement is "CA", and the inner part
				// is still closed in that case.
				_v3PIXFEEDCheckResponse(resp, t);	
			} finally {
				t.stopActPart();
			}
			t
			.addFine("PIX_PDQ_Connector._sendHL7v3_recordAdded: done in "
					+ (System.currentTimeMillis() - startPixClient));
		} finally {
			t.stopActPart();
		}
		return resp;
	}
	
	private static V3Response _sendHL7v3_recordRevised(EhrPatientClientDto pat,
			SpiritHL7ConnectionCfg primPixFeedCfg, String sndApp,
			String sndFac, EhrBaseUser loggedInUsr, String reasonCode,
			Transaction t, Element[] assertion, boolean useHL7v3Style)
			throws Exception {
		// Same flow as recordAdded, but the patient is mapped to the 201302 revise type and timing
		// uses Transaction timers instead of log parts.
		TransactionTimer tt = t.addTimerChild("PIX_PDQ_Connector._sendHL7v3_recordRevised");

		PixV3Consumer consumer = new PixV3Consumer();			
		V3Response resp = new V3Response();
		try {
			TransactionTimer tt2 = tt.addChild("PIX_PDQ_Connector._sendHL7v3_recordRevised: CL-> V3 Filling up PixV3Consumer");
			PRPAMT201302UV02Patient patient = EhrPatientMapperV3
					.convertEhrPatientClientDto2PRPAMT201302UV02Patient(pat,
							useHL7v3Style);

			setToConsumer(consumer, primPixFeedCfg, sndApp, sndFac, loggedInUsr,
					t.getLog(), assertion);
			tt2.stopTimer("SUCCESS");

			long startPixClient = System.currentTimeMillis();

			TransactionTimer tt3 = tt
					.addChild("PIX_PDQ_Connector._sendHL7v3_recordRevised: PixV3Consumer.recordRevised");
			// The reason code is converted the same way as in the other feed methods: blank gives
			// null, and an unknown name throws.
			UpdateReasonCode urc = null;
			if (reasonCode != null && reasonCode.trim().length() > 0) {
				urc = UpdateReasonCode.valueOf(reasonCode);
			}
			resp = consumer.recordRevised(patient, null, null, urc);

			_v3PIXFEEDCheckResponse(resp, t.getLog());

			tt3.stopTimer("SUCCESS");
			
			t.addFine("PIX_PDQ_Connector._sendHL7v3_recordRevised: done in "
					+ (System.currentTimeMillis() - startPixClient));
		} finally {
			tt.stopTimer();
		}
		return resp;
	}
	
	public static V3Response _sendHL7v3_recordNullified(EhrPatientClientDto pat,
			SpiritHL7ConnectionCfg primPixFeedCfg, String sndApp,
			String sndFac, EhrBaseUser loggedInUsr, String reasonCode,
			ArchiveLogMessage l, Element[] assertion, boolean useHL7v3Style)
			throws Exception {
		// Nullify flow: the patient is mapped to the 201305 type, sent with recordNullified, and
		// accepted only on a "CA" acknowledgement.
		PixV3Consumer consumer = new PixV3Consumer();
		V3Response resp = new V3Response();
		l.startPart(PIX_PDQ_Connector.class, "recordNullified");
		try {
			PRPAMT201305UV02Patient patient = EhrPatientMapperV3
					.convertEhrPatientClientDto2PRPAMT201305UV02Patient(pat,
							useHL7v3Style);
			setToConsumer(consumer, primPixFeedCfg, sndApp, sndFac,
					loggedInUsr, l, assertion);

			long startPixClient = System.currentTimeMillis();
			UpdateReasonCode urc = null;
			if (reasonCode != null && reasonCode.trim().length() > 0) {
				urc = UpdateReasonCode.valueOf(reasonCode);
			}
			resp = consumer.recordNullified(patient, null, null, urc);
			
			_v3PIXFEEDCheckResponse(resp, l);
			l.addFine("PIX_PDQ_Connector._sendHL7v3_recordNullified: done in "
					+ (System.currentTimeMillis() - startPixClient));
		} finally {
			l.stopActPart();
		}
		return resp;
	}

	/*
	 * Set endpoint, assertions, SSL, audit, user and sender/receiver on a V3 client
	 */

	public static void setToConsumer(V3Client consumer,
			SpiritHL7ConnectionCfg primPixFeedCfg, String sndApp,
			String sndFac, EhrBaseUser loggedInUsr, ArchiveLogMessage t, Element[] assertion)
			throws Exception {
		// The endpoint URL is the translated hostname of the HL7 connection. A malformed value
		// throws before any other setting is applied.
		consumer.setEndpoint(new URL(primPixFeedCfg.getHl7Conn()
				.getHL7HostnameTranslated()));
		
		t.addInfo("PIX_PDQ_Connector._setToConsumer: is assertion NULL :" 
				+ ((assertion == null) ? "true" : "false"));
		// The assertion elements are wrapped by ServerXUAHandler into a WS-Security header
		// document, and its root element is sent as an outbound SOAP header.
		if (assertion != null) {
			t.addFine("PIX_PDQ_Connector._setToConsumer: adding " + assertion.length + " Assertions");
			consumer.setOutboundHeader(Headers.create((ServerXUAHandler
					.createWSSEHeader(assertion)).getDocumentElement()));
		}

		// setup secure connection for encrypted https connections
		HL7NetworkConnection hl7NWC = primPixFeedCfg.getHl7Conn();
		t.addFine("PIX_PDQ_Connector._setToConsumer: used HL7Connection: " + hl7NWC);
		// SSL is configured only when the connection is flagged as encrypted and the hostname
		// starts with "https", compared without regard to case.
		if (hl7NWC.isHL7Encrypted()
				&& hl7NWC.getHL7HostnameTranslated().toLowerCase().startsWith(
						"https")) {
			t.addFine("PIX_PDQ_Connector._setToConsumer: SETUP SECURE CFG");
			consumer
					.setSSLConfiguration(createSecureConfiguration(primPixFeedCfg));
		}
		
		// create audit objects
		if (primPixFeedCfg.getHl7Device().isHL7AuditLog()) {
			t.addFine("PIX_PDQ_Connector._setToConsumer: SETUP AUDIT CLIENT CFG");
			// Auditing is enabled only when the device has audit logging turned on. The audit
			// source is the device name, and the shared audit repository configuration instance is
			// used.
			consumer.setAuditEnabled(true);
			
			AuditClientConfiguration auditConfiguration = new AuditClientConfiguration();
			auditConfiguration.setAuditSourceIdentifier(primPixFeedCfg.getHl7Device().getHL7DeviceName());
			// The enterprise identifier is a fixed literal, not a configured value.
			auditConfiguration.setEntrepriseIdentifier("Example Vendor Inc");
			auditConfiguration.setUseV2format(false);
			auditConfiguration.setAuditRepositoryConfiguration(AuditRepositoryClientConfiguration.getInstance());
			
			consumer.setAuditConfiguration(auditConfiguration);
		}
		
		//set the EnteredBy to user-ID II
		if (loggedInUsr != null) {
			// The data enterer is the user's audit name as the II extension, with no root.
			II userId = new II();
			userId.setExtension(loggedInUsr.getUserAuditName());
			consumer.setDataEntererId(userId);
		}
		
		// translog
		consumer.setSoapHandler(new SOAPHandler<SOAPMessageContext>() {
			
			// Copies every SOAP message to the transaction log. The direction comes from
			// MESSAGE_OUTBOUND_PROPERTY, and each sink is used only when enabled.
			public boolean handleMessage(SOAPMessageContext context) {
				
				SOAPMessage sm = context.getMessage();
				Boolean outboundProperty = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
					
				try {
					if (outboundProperty) {
						if (ArchiveLogMessage.useSTL()) {
							// For outbound messages the callback runs before the message is
							// stored, so the stored content reflects its changes.
							new STLSoapMsgCreatorCallBack(t.stl(), true).beforeSaveChanges(sm);
							t.stl().addRequestContent(new STLSoapTxtContent(sm, "Outbound Message", true));
						}
						if (ArchiveLogMessage.useAL()) {
							t.addFine("Outbound Message:" + new String(STLSoapUtil.soapToByteA(sm)));
						}
					}
					else {
						if (ArchiveLogMessage.useSTL()) {
							// Inbound messages are also recorded through addRequestContent, marked
							// "Inbound Message".
							t.stl().addRequestContent(new STLSoapTxtContent(sm, "Inbound Message", false));
						}
						if (ArchiveLogMessage.useAL()) {
							t.addFine("Inbound Message:" + new String(STLSoapUtil.soapToByteA(sm)));
						}
					}
					return true;
				}
				catch (Exception e) {
					// Logging errors are rethrown unchecked, because handleMessage cannot throw
					// checked exceptions. A logging failure therefore aborts the exchange.
					throw new RuntimeException(e);
				} 
			}

			public boolean handleFault(SOAPMessageContext context) {
				// Returning false from handleFault stops further fault handling in the handler
				// chain.
				return false;
			}

			public void close(MessageContext context) {
			}

			public Set<QName> getHeaders() {
				// No SOAP header names are declared as understood by this handler.
				return null;
			}});
		
		// Sender and receiver strings are parsed by parseIdentifier, so a null value leaves the
		// matching field null.
		consumer.setSenderDevice(parseIdentifier(sndApp));
		consumer.setSenderOrganization(parseIdentifier(sndFac));
		consumer.setReceiverDevice(parseIdentifier(primPixFeedCfg.getAppNameTranslated()));
		consumer.setReceiverOrganization(parseIdentifier(primPixFeedCfg.getRecFacTranslated()));
	}
	
	/**
	 * Parse an identifier String using the ^ and & delimiter
	 * 
	 * @param identifier
	 *            String to parse
	 * @return an II containing the information
	 */
	private static II parseIdentifier(String identifier) {
		// Field 1 (split on ^) becomes the extension. If there are at least four fields, field 4
		// is split on & into assigning-authority name and root. For example, "APP^X^Y^NAME&1.2.3"
		// gives extension "APP", name "NAME" and root "1.2.3". Input with fewer than four fields
		// sets only the extension.
		II ret = null;
		if (identifier != null) {
			ret = new II();
			String[] components = PipeParser.split(identifier, "^");
			if(components.length > 0) {
				ret.setExtension(components[0]);
			}
			if(components.length > 3) {
				String[] subComponents = PipeParser.split(components[3], "&");
				if(subComponents.length > 0) {
					ret.setAssigningAuthorityName(subComponents[0]);
				}
				if(subComponents.length > 1) {
					ret.setRoot(subComponents[1]);
				}
				
			}	
		}
		return ret;
	}
	
	/*
	 * Send a link, undeclare-different or duplicates-resolved message for the
	 * patient and its donor patient (ext. object)
	 */
	private static V3Response _sendHL7v3_duplicatesResolved(EhrPatientClientDto pat,
			SpiritHL7ConnectionCfg primPixFeedCfg, String sndApp,
			String sndFac, EhrBaseUser loggedInUsr, String reasonCode,
			Transaction t, Element[] assertion, boolean useHL7v3Style)
			throws Exception {
		// The patient's ext object must be the donor patient. Its PIDs are sent as the merge IDs
		// alongside the surviving patient.
		TransactionTimer tt = t.addTimerChild("PIX_PDQ_Connector._sendHL7v3_duplicatesResolved");

		PixV3Consumer consumer = new PixV3Consumer();			
		V3Response resp = new V3Response();
		try {
			TransactionTimer tt2 = tt.addChild("PIX_PDQ_Connector._sendHL7v3_duplicatesResolved: CL-> V3 Filling up PixV3Consumer");
			PRPAMT201303UV02Patient patient = EhrPatientMapperV3
					.convertEhrPatientClientDto2PRPAMT201303UV02Patient(pat,
							useHL7v3Style);
			setToConsumer(consumer, primPixFeedCfg, sndApp, sndFac, loggedInUsr,
					t.getLog(), assertion);

			// collect the donor patient's IDs
			List<II> mergeIds = new ArrayList<II> ();
			// The cast and getPid assume the caller set a client patient with a PID list as the
			// ext object.
			EhrPatientClientDto donorPatient = (EhrPatientClientDto)pat.getExtObj();
			ArrayList<EhrPIDClientDto> donorIds = donorPatient.getPid();
			for (int i = 0; i < donorIds.size(); i++) {
				II id = new II();
				id.setExtension(donorIds.get(i).getPatientID());
				// A donor PID without a domain is sent with only its extension.
				if (donorIds.get(i).getDomain() != null) {
					id.setAssigningAuthorityName(donorIds.get(i).getDomain().getAuthNamespaceID());
					id.setRoot(donorIds.get(i).getDomain().getAuthUniversalID());
				}
				mergeIds.add(id);
			}
			tt2.stopTimer("SUCCESS");

			long startPixClient = System.currentTimeMillis();

			TransactionTimer tt3;
			// The reason code picks the operation, ignoring case: "XPID" links, "UNDEC_DIFF"
			// undeclares different, and anything else, including null, resolves duplicates.
			if ("XPID".equalsIgnoreCase(reasonCode)) {
				tt3 = tt.addChild("PIX_PDQ_Connector._sendHL7v3_duplicatesResolved: PixV3Consumer.linkPatients");
				resp = consumer.linkPatients(patient, null, null, mergeIds);
			}
			else if ("UNDEC_DIFF".equalsIgnoreCase(reasonCode)) {
				tt3 = tt.addChild("PIX_PDQ_Connector._sendHL7v3_duplicatesResolved: PixV3Consumer.undeclareDifferent");
				resp = consumer.undeclareDifferent(patient, null, null, mergeIds);
			}
			else {
				tt3 = tt.addChild("PIX_PDQ_Connector._sendHL7v3_duplicatesResolved: PixV3Consumer.duplicatesResolved");
				resp = consumer.duplicatesResolved(patient, null, null, mergeIds);
			}
			// All three operations share the same "CA" acknowledgement check, which throws PAM_DDF
			// on a "DDF" detail.
			_v3PIXFEEDCheckResponse(resp, t.getLog());

			tt3.stopTimer("SUCCESS");
			
			t.addFine("PIX_PDQ_Connector._sendHL7v3_duplicatesResolved: done in "
					+ (System.currentTimeMillis() - startPixClient));
		} finally {
			tt.stopTimer();
		}
		return resp;
	}

	/*
	 * Create the SSL configuration from the connection's device and network settings
	 */
	private static SSLConfiguration createSecureConfiguration(
			SpiritHL7ConnectionCfg hl7Connection) {
		// The protocol comes from the system configuration, the cipher suites from the network
		// connection, and the private and trusted keystores with their passwords from the device.
		SSLConfiguration secureConfiguration = new SSLConfiguration();
		secureConfiguration.setProtocol(SSysCfgImpl.instance()
				.getSSLProtocol());
		secureConfiguration.setCiphersuites(hl7Connection.getHl7Conn()
				.getHL7CipherSuite());
		secureConfiguration.setPrivateCertificate(hl7Connection.getHl7Device()
				.getHL7PrivateKeystoreBinary());
		secureConfiguration.setPrivateCertificatePassword(hl7Connection
				.getHl7Device().getHL7PrivateKeystorePassword());
		secureConfiguration.setTrustedCertificate(hl7Connection.getHl7Device()
				.getHL7TrustedKeystoreBinary());
		secureConfiguration.setTrustedCertificatePassword(hl7Connection
				.getHl7Device().getHL7TrustedKeystorePassword());
		return secureConfiguration;
	}
	
	private static HL7AuditParameter _createAuditParam(String sndAppl,
			String sndFac, String recAppl, String recFac, EhrBaseUser usr) throws EhrException {
		// Builds the audit data for the v2 PDQ query. The audit source is the running
		// application's name, not the sending application.
		HL7AuditParameter audit = new HL7AuditParameter();
		// Set application source id (who did the transaction)
		audit.setAuditSourceID(EhrApplication.getApplicationName());
		audit.setSendingApplication(sndAppl);
		audit.setSendingFacility(sndFac);
		audit.setReceivingApplication(recAppl);
		audit.setReceivingFacility(recFac);
		// Without a logged-in user, the sending username is recorded as "unknown" rather than left
		// empty.
		if (usr != null) {
			audit.setSendingUsername(usr.getUserAuditName());
		}
		else {
			audit.setSendingUsername("unknown");
		}
			
		return audit;
	}
}
