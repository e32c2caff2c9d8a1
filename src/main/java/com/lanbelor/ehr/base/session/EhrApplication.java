package com.lanbelor.ehr.base.session;

import tordanor.AppReleaseInfo;

/** The running application. */
public class EhrApplication {

	/** the application's name: the project named in the release information */
	public static String getApplicationName(){return new AppReleaseInfo().getProject();};
}
