/*
 * Empty marker class that FileUtils' constructor instantiates during trace-level logging.
 */
package br.com.selranix.certisigner.util;

final class FileUtilsProbe {}
