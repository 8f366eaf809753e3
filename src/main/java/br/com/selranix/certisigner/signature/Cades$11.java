/*
 * Declares a final, package-private class that has no members or behavior.
 */
package br.com.selranix.certisigner.signature;

final class Cades$11
{

}
