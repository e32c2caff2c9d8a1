package com.lanbelor.pixmgr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ca.uhn.hl7v2.AcknowledgmentCode;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.Version;
import ca.uhn.hl7v2.app.HL7Service;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.protocol.ReceivingApplication;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.util.Hl7AdapterUtil;
import com.lanbelor.adapter.util.Hl7PatId;
import com.tmed.dto.pix.PixPatientDto;

/**
 * Stand-in for the PIX/PDQ manager (a server that can't be had here): an in-memory patient index
 * that the PIX feeds fill and the PDQ, PIX and XCPD queries read, over HL7 v2 (MLLP, HAPI).
 * Started with its ports: java com.lanbelor.pixmgr.PixPdqServer V2PORT
 */
public class PixPdqServer implements ReceivingApplication<Message> {

    /** one patient of the index: IDs (ID, namespace, universal ID), demographics, time of the last change */
    static class Patient {
        List<String[]> ids = new ArrayList<String[]>();
        String family, given, birth, sex, changed = now();
    }

    private final List<Patient> index = new ArrayList<Patient>();
    private final HL7Service v2Server;

    public PixPdqServer(int v2Port) {
        v2Server = Hl7AdapterUtil.CONTEXT.newServer(v2Port, false);
        v2Server.registerApplication("*", "*", this);
    }

    public static void main(String[] args) throws Exception {
        new PixPdqServer(Integer.parseInt(args[0])).start();
        System.out.println("PIX/PDQ stand-in: HL7 v2 on port " + args[0]);
    }

    public void start() throws InterruptedException {
        v2Server.startAndWait();
    }

    public void stop() {
        v2Server.stopAndWait();
    }

    static String now(){return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());};

    // ---- the index ----

    static boolean sameId(String[] a, String[] b) {
        return a[0] != null && a[0].equals(b[0]) && sameDomain(a, b);
    }

    static boolean sameDomain(String[] a, String[] b) {
        return isSet(a[2]) && isSet(b[2]) ? a[2].equals(b[2]) : a[1] != null && a[1].equals(b[1]);
    }

    static boolean isSet(String s){return s != null && s.length() > 0;};

    synchronized Patient find(List<String[]> ids) {
        for (Patient p : index) {
            for (String[] id : p.ids) {
                for (String[] q : ids) {
                    if (sameId(id, q)) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /** a new patient, or its new IDs added to the patient known by one of its IDs */
    synchronized void add(Patient p) {
        Patient known = find(p.ids);
        if (known == null) {
            index.add(p);
            return;
        }
        for (String[] id : p.ids) {
            if (find(List.<String[]>of(id)) == null) {
                known.ids.add(id);
            }
        }
        known.changed = now();
    }

    synchronized boolean update(Patient p) {
        Patient known = find(p.ids);
        if (known != null) {
            known.family = p.family;
            known.given = p.given;
            known.birth = p.birth;
            known.sex = p.sex;
            known.changed = now();
        }
        return known != null;
    }

    synchronized boolean delete(List<String[]> ids) {
        return index.remove(find(ids));
    }

    /** moves the donor's IDs named to the surviving patient; a donor left without IDs is gone */
    synchronized boolean merge(List<String[]> survivorIds, List<String[]> donorIds) {
        Patient survivor = find(survivorIds);
        Patient donor = find(donorIds);
        if (survivor == null || donor == null) {
            return false;
        }
        if (survivor != donor) {
            for (String[] id : donorIds) {
                donor.ids.removeIf(d -> sameId(d, id));
                survivor.ids.add(id);
            }
            if (donor.ids.isEmpty()) {
                index.remove(donor);
            }
            survivor.changed = now();
        }
        return true;
    }

    /** patients matching the filter's demographics and IDs, all (and) or any (or), changed from..to where given */
    synchronized List<Patient> search(Patient filter, boolean and, String from, String to) {
        List<Patient> found = new ArrayList<Patient>();
        for (Patient p : index) {
            List<Boolean> tests = new ArrayList<Boolean>();
            if (isSet(filter.family)) tests.add(startsWith(p.family, filter.family));
            if (isSet(filter.given)) tests.add(startsWith(p.given, filter.given));
            if (isSet(filter.birth)) tests.add(filter.birth.equals(p.birth));
            if (isSet(filter.sex)) tests.add(filter.sex.equals(p.sex));
            for (String[] id : filter.ids) {
                tests.add(p.ids.stream().anyMatch(pid -> sameId(pid, id)));
            }
            boolean match = and ? !tests.contains(false) : tests.contains(true);
            if (match && (from == null || p.changed.compareTo(from) >= 0)
                    && (to == null || p.changed.substring(0, Math.min(to.length(), 14)).compareTo(to) <= 0)) {
                found.add(p);
            }
        }
        return found;
    }

    static boolean startsWith(String value, String prefix) {
        return value != null && value.toLowerCase().startsWith(prefix.toLowerCase());
    }

    /** the patient's IDs in the domains asked for (all where none is asked for) */
    static List<String[]> idsIn(Patient p, List<String[]> doms) {
        List<String[]> ids = new ArrayList<String[]>();
        for (String[] id : p.ids) {
            if (doms.isEmpty() || doms.stream().anyMatch(d -> sameDomain(id, d))) {
                ids.add(id);
            }
        }
        return ids;
    }

    synchronized boolean knownDomain(String[] dom) {
        return index.stream().anyMatch(p -> p.ids.stream().anyMatch(id -> sameDomain(id, dom)));
    }

    // ---- HL7 v2 ----

    public boolean canProcess(Message msg){return true;};

    public Message processMessage(Message msg, Map<String, Object> meta) throws HL7Exception {
        try {
            Terser t = new Terser(msg);
            String event = t.get("MSH-9-2");
            System.out.println("HL7 v2 " + t.get("MSH-9-1") + "^" + event + " from " + t.get("MSH-3-1") + "|" + t.get("MSH-4-1"));
            if ("Q22".equals(event)) {
                return v2Pdq(t);
            } else if ("Q23".equals(event)) {
                return v2Pix(t);
            }
            Patient p = fromV2(Hl7AdapterUtil.readPatient(t, "/.PID"));
            boolean known = true;
            switch (event) {
            case "A08": case "A31":
                known = update(p);
                break;
            case "A23":
                known = delete(p.ids);
                break;
            case "A40": case "A43":
                List<String[]> donorIds = new ArrayList<String[]>();
                for (int i = 0; i < t.getSegment("/.MRG").getField(1).length; i++) {
                    donorIds.add(cx(Hl7AdapterUtil.getCx(t, "/.MRG-1(" + i + ")")));
                }
                known = merge(p.ids, donorIds);
                break;
            default:
                add(p);
            }
            return known ? msg.generateACK() : msg.generateACK(AcknowledgmentCode.AE, new HL7Exception("unknown patient"));
        } catch (Exception e) {
            throw new HL7Exception(e);
        }
    }

    static String[] cx(Hl7PatId id){return new String[] { id.getPatId(), id.getNameSpace(), id.getDomainId() };};

    static Patient fromV2(PixPatientDto dto) {
        Patient p = new Patient();
        for (Hl7PatId id : dto.getIds()) {
            p.ids.add(cx(id));
        }
        p.family = dto.getFamilyName();
        p.given = dto.getGivenName();
        p.birth = dto.getBirthDate();
        p.sex = dto.getSex();
        return p;
    }

    private static List<String[]> v2Domains(Terser t, int field) throws HL7Exception {
        List<String[]> doms = new ArrayList<String[]>();
        for (int i = 0; i < t.getSegment("QPD").getField(field).length; i++) {
            doms.add(cx(Hl7AdapterUtil.getCx(t, "QPD-" + field + "(" + i + ")")));
        }
        return doms;
    }

    private static Terser v2Response(Terser req, String trigger, boolean found) throws Exception {
        Terser t = new Terser(Hl7AdapterUtil.CONTEXT.newMessage("RSP", trigger, Version.V251));
        Hl7AdapterUtil.setHeader(t.getFinder().getRoot().getMessage(), req.get("MSH-5-1"), req.get("MSH-6-1"), req.get("MSH-3-1"), req.get("MSH-4-1"));
        t.set("MSA-1", "AA");
        t.set("MSA-2", req.get("MSH-10"));
        t.set("QAK-1", req.get("QPD-2"));
        t.set("QAK-2", found ? "OK" : "NF");
        return t;
    }

    private Message v2Pdq(Terser req) throws Exception {
        Patient filter = new Patient();
        for (int i = 0; i < req.getSegment("QPD").getField(3).length; i++) {
            String name = req.get("QPD-3(" + i + ")-1");
            String value = req.get("QPD-3(" + i + ")-2");
            if ("@PID.3.1".equals(name)) filter.ids.add(new String[] { value, null, null });
            else if ("@PID.3.4.1".equals(name)) filter.ids.get(filter.ids.size() - 1)[1] = value;
            else if ("@PID.3.4.2".equals(name)) filter.ids.get(filter.ids.size() - 1)[2] = value;
            else if ("@PID.5.1".equals(name)) filter.family = value;
            else if ("@PID.5.2".equals(name)) filter.given = value;
            else if ("@PID.7".equals(name)) filter.birth = value;
            else if ("@PID.8".equals(name)) filter.sex = value;
        }
        List<Patient> found = search(filter, !"OR".equalsIgnoreCase(req.get("QPD-5")), null, null);
        String quantity = req.get("RCP-2-1");
        if (quantity != null && found.size() > Integer.parseInt(quantity)) {
            found = found.subList(0, Integer.parseInt(quantity));
        }
        List<String[]> doms = v2Domains(req, 8);
        Terser rsp = v2Response(req, "K22", !found.isEmpty());
        for (int i = 0; i < found.size(); i++) {
            Patient p = found.get(i);
            PixPatientDto dto = new PixPatientDto();
            for (String[] id : idsIn(p, doms)) {
                dto.getIds().add(new Hl7PatId(id[0], id[1], id[2]));
            }
            dto.setFamilyName(p.family);
            dto.setGivenName(p.given);
            dto.setBirthDate(p.birth);
            dto.setSex(p.sex);
            Hl7AdapterUtil.writePatient(rsp, "/QUERY_RESPONSE(" + i + ")/PID", dto);
        }
        return rsp.getFinder().getRoot().getMessage();
    }

    private Message v2Pix(Terser req) throws Exception {
        Patient p = find(List.<String[]>of(cx(Hl7AdapterUtil.getCx(req, "QPD-3"))));
        Terser rsp = v2Response(req, "K23", p != null);
        if (p != null) {
            List<String[]> ids = idsIn(p, v2Domains(req, 4));
            for (int i = 0; i < ids.size(); i++) {
                Hl7AdapterUtil.setCx(rsp, "/QUERY_RESPONSE/PID-3(" + i + ")", ids.get(i)[0], ids.get(i)[1], ids.get(i)[2]);
            }
        }
        return rsp.getFinder().getRoot().getMessage();
    }
}
