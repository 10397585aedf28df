/*
 * Subclasses the androidx FileProvider without adding or changing any behaviour.
 */
package com.valbetor.busschedule;

public class CustomFileProvider  extends androidx.core.content.FileProvider {

}
