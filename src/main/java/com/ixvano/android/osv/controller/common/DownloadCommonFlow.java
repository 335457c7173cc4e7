/*
 * Declares an empty subclass of CommonFlow that adds no fields or methods.
 */
package com.ixvano.android.osv.controller.common;

public class DownloadCommonFlow extends CommonFlow {
}
