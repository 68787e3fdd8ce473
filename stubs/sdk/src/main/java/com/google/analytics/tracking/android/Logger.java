// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android): the SDK's logger,
// keeping only its level.
package com.google.analytics.tracking.android;

public class Logger {

	public enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

	private LogLevel logLevel = LogLevel.WARNING;

	public void setLogLevel(LogLevel level) {
		logLevel = level;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}
}
