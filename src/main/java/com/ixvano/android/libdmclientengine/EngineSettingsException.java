/*
 * Unchecked exception with no members, caught by EngineSettings' initializer and setters.
 */
package com.ixvano.android.libdmclientengine;

public class EngineSettingsException extends RuntimeException {

}
