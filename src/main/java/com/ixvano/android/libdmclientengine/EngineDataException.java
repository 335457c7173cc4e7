/*
 * Unchecked exception that adds nothing to RuntimeException.
 */
package com.ixvano.android.libdmclientengine;

public class EngineDataException extends RuntimeException {

}
