/*
 * A CommonFlow subclass that declares no members of its own.
 */
package com.ixvano.android.osv.controller.common;

public class InstallCommonFlow extends CommonFlow {
}
