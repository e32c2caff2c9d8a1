package com.lanbelor.ehr.base.interfaces;

/** The logged-in user, as the caller of the back end hands it in. */
public interface EhrBaseUser {

	String getUserAuditName();
}
