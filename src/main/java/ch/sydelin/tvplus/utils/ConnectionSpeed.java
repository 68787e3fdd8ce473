/*
 * Lists the connection types the app distinguishes, plus UNKNOWN and NONE.
 */
package ch.sydelin.tvplus.utils;

public enum ConnectionSpeed 
{
	WIFI,
	EDGE,
	THREEG,
	UMTS,
	HSDPA,
	LTE,
	HSPAP,
	UNKNOWN,
	
	NONE
	
}
