/** Stand-in for the HL7 v3 client library: its classes travel as JAXB, bound by their fields. */
@XmlAccessorType(XmlAccessType.FIELD)
package com.lanbelor.hl7v3.clients.response;

import javax.xml.bind.annotation.*;
