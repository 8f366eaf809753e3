// Stand-in for the e-Sec SDK class br.com.esec.pkix.x509.imp.X509GeneralNameList.
package br.com.esec.pkix.x509.imp;

import java.util.ArrayList;
import java.util.List;

/** General names in certificate order. */
public class X509GeneralNameList {

	private final List<X509GeneralName> names;

	/** Creates the list. */
	public X509GeneralNameList(List<X509GeneralName> names) {
		this.names = names;
	}

	/** The names matching the query, in order; never null. */
	public X509GeneralName[] get(X509GeneralNameListQuery query) {
		List<X509GeneralName> result = new ArrayList<>();
		for (X509GeneralName name : names) {
			if (query.matches(name)) {
				result.add(name);
			}
		}
		return result.toArray(new X509GeneralName[0]);
	}
}
