// Stand-in for the e-Sec SDK class br.com.esec.j128.mscapi.J128MSCAPI (the SDK itself can't be had).
package br.com.esec.j128.mscapi;

import java.security.Provider;

/**
 * The MS-CAPI provider: Windows' store has no Linux counterpart, so this provider only carries the
 * name; the keys of {@link br.com.esec.sdk.device.MSCAPICryptoDevice} are served by J128.
 */
public final class J128MSCAPI extends Provider {

	private static final long serialVersionUID = 1L;

	public J128MSCAPI() {
		super("J128MSCAPI", "1.0", "MS-CAPI stand-in (no services)");
	}
}
