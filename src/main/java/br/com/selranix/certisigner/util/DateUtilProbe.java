/*
 * Empty marker class that DateUtil's constructor instantiates during trace-level logging.
 */
package br.com.selranix.certisigner.util;

final class DateUtilProbe {}
