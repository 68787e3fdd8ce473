// Stand-in for the Akamai media analytics plugin (com.akamai.android.analytics): nothing is sent
// to Akamai; the plugin keeps the events it is given.
package com.akamai.android.analytics;

public enum ErrorCodes {
	Application_Close
}
