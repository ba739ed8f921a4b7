// Stand-in for the Chartbeat analytics SDK, which no registry here serves: an analytics service,
// so these calls take what the app reports and send nothing.
package com.chartbeat.androidsdk;

public final class Tracker {
    private Tracker() {}

    public static void setUserAnonymous() {}

    public static void setUserLoggedIn() {}

    public static void setUserPaid() {}

    public static void userInteracted() {}

    public static void userLeftView(String viewId) {}
}
