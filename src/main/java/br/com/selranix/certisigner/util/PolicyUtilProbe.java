/*
 * Empty marker class that PolicyUtil's constructor instantiates during trace-level logging.
 */
package br.com.selranix.certisigner.util;

final class PolicyUtilProbe {}
