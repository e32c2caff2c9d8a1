/*
 * Holds fixed release metadata in static fields and returns each value through an instance getter.
 * When run as a program, it passes its own class to a viewer that shows the data in a window or as
 * text.
 */
package tordanor;

/**
 * The viewer receives this class object rather than an instance.
 */
public class AppReleaseInfo extends com.lanbelor.releaseinfo.ReleaseInfo{

    /** All getter, object contains release informations */
    private static java.util.Date buildDate = new java.util.Date( 1469397160329l );
    /** Each call returns its own copy, so a caller that changes it leaves the build date alone. */
    public java.util.Date getBuildDate(){return new java.util.Date(buildDate.getTime());};
    /**
     * The fields are static and the getters read them, so every instance reports the same values.
     */
    private static String project = "TordaNor";
    public String getProject(){return project;};
    /**
     * This stamp is a separate literal; nothing in the code ties it to buildDate.
     */
    private static String buildTimeStamp = "20160724-2352";
    public String getBuildTimeStamp(){return buildTimeStamp;};
    private static String copyright = "Example Vendor GmbH.";
    public String getCopyright(){return copyright;};
    private static String mail = "office@vendor.example";
    public String getMail(){return mail;};
    private static String version = "TS-3.2.0";
    public String getVersion(){return version;};
    private static String buildRevision = "0";
    public String getBuildRevision(){return buildRevision;};
    private static String company = "Example Vendor GmbH.";
    public String getCompany(){return company;};
    private static String buildHost = "jenkins 10.10.8.68";
    public String getBuildHost(){return buildHost;};
    private static String buildNumber = "99";
    public String getBuildNumber(){return buildNumber;};
    private static String home = "http://www.vendor.example";
    public String getHome(){return home;};

    /** main, show release informations in frame, or as text with -t */
    public static void main (String[] args) throws Exception {
      // Only an exact first argument "-t" selects text; no arguments or any other first argument
      // opens the window, and later arguments are ignored.
      if(args.length == 0 || !args[0].equals("-t")){
         JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class) ;
         view.showInfo();
      }else {
         JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class) ;
         view.showText();
      }
    };
}
