package com.ixvano.android.libdmclientengine;

/**
 * Unchecked exception that adds nothing to RuntimeException.
 */
public class EngineRuntimeException extends RuntimeException {

}
