// Stand-in for the e-Sec SDK class br.com.esec.pkcs.pkcs11.sc.SmartCard (the SDK itself can't be had).
package br.com.esec.pkcs.pkcs11.sc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import br.com.esec.misc.BaseConvertion;
import br.com.esec.pkcs.pkcs11.jcryptoki.CryptokiException;
import br.com.esec.sdk.device.SmartCardCryptoDevice;

/**
 * The smart-card terminals: the PC/SC readers when there are any; otherwise each slot of the
 * card's PKCS#11 library (see {@link OpencardProperties}) counts as a terminal, named
 * {@value #PKCS11_TERMINAL} and its slot index, and a token in it counts as a card whose ATR is empty.
 */
public final class SmartCard {

	private static final Logger logger = LoggerFactory.getLogger(SmartCard.class);

	/** The name prefix of a PKCS#11 slot listed as a terminal. */
	public static final String PKCS11_TERMINAL = "PKCS#11 slot ";

	/** How many PKCS#11 slot indexes are tried. */
	private static final int MAX_SLOTS = 31;

	private static volatile boolean started;

	private SmartCard() {
	}

	public static boolean isStarted() {
		return started;
	}

	/** Checks that the card's PKCS#11 library is there. */
	public static void start() throws CryptokiException {
		String library = OpencardProperties.getInstance().getPkcs11Library();
		if (!new File(library).isFile()) {
			throw new CryptokiException(CryptokiException.CKR_GENERAL_ERROR, "PKCS#11 library not found: " + library, null);
		}
		started = true;
	}

	/** The PC/SC readers, or else the PKCS#11 slots. */
	public static String[] getTerminals() {
		List<String> names = new ArrayList<>();
		for (CardTerminal terminal : pcscTerminals()) {
			names.add(terminal.getName());
		}
		if (names.isEmpty()) {
			for (int i = 0; i < MAX_SLOTS; i++) {
				try {
					SmartCardCryptoDevice.getInstance(i);
					names.add(PKCS11_TERMINAL + i);
				} catch (RuntimeException e) {
					logger.trace("No token at slot index {}: {}", i, e.getMessage());
				}
			}
		}
		return names.toArray(new String[0]);
	}

	/** The ATR of the card in the terminal, null when there is none. */
	public static byte[] getATR(String terminalName) {
		if (terminalName.startsWith(PKCS11_TERMINAL)) {
			try {
				SmartCardCryptoDevice.getInstance(Integer.parseInt(terminalName.substring(PKCS11_TERMINAL.length())));
				return new byte[0];
			} catch (RuntimeException e) {
				return null;
			}
		}
		for (CardTerminal terminal : pcscTerminals()) {
			if (terminal.getName().equals(terminalName)) {
				try {
					if (!terminal.isCardPresent()) {
						return null;
					}
					Card card = terminal.connect("*");
					try {
						return card.getATR().getBytes();
					} finally {
						card.disconnect(false);
					}
				} catch (Exception e) {
					logger.debug("ATR of {}: {}", terminalName, e.getMessage());
					return null;
				}
			}
		}
		return null;
	}

	/** The hex ATR of the first terminal holding a card, empty when none. */
	public static String getATRString() {
		for (String terminal : getTerminals()) {
			byte[] atr = getATR(terminal);
			if (atr != null) {
				return BaseConvertion.toHex(atr);
			}
		}
		return "";
	}

	private static List<CardTerminal> pcscTerminals() {
		try {
			return TerminalFactory.getDefault().terminals().list();
		} catch (Exception e) {
			logger.debug("No PC/SC terminals: {}", e.getMessage());
			return new ArrayList<>();
		}
	}
}
