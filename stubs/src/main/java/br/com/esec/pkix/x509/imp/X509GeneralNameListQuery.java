// Stand-in for the e-Sec SDK class br.com.esec.pkix.x509.imp.X509GeneralNameListQuery.
package br.com.esec.pkix.x509.imp;

/** A selection of general names. */
public abstract class X509GeneralNameListQuery {

	/** Whether the name is selected. */
	public abstract boolean matches(X509GeneralName name);

	/** Selects the names with a given RFC 5280 tag. */
	public static class TYPE extends X509GeneralNameListQuery {

		private final int tag;

		/** Creates the query for a tag (0 = otherName, 1 = rfc822Name, ...). */
		public TYPE(int tag) {
			this.tag = tag;
		}

		@Override
		public boolean matches(X509GeneralName name) {
			return name.getTag() == tag;
		}
	}
}
