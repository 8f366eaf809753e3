/*
 * Declares an empty, package-private final class with no fields or methods.
 */
package br.com.selranix.certisigner.services;

final class RepositoryService$4 {
	
}
