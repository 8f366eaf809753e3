/*
 * Holds a fixed set of six commitment type instances, each pairing a dotted OID string with
 * English and Brazilian Portuguese short descriptions. getCommitmentTypeFromOid maps an OID string
 * back to the matching shared instance. Because the constructor is private, these constants are
 * the only instances, so results can be compared by reference.
 */
package br.com.selranix.certisigner.bean;

import br.com.selranix.certisigner.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommitmentType {

	private static Logger logger = LoggerFactory.getLogger(CommitmentType.class);

	/**
	 * Each constant's value is the string that getCommitmentTypeFromOid compares against. A
	 * constant added here also needs a branch there, or looking up its OID returns null.
	 */
	public static final CommitmentType PROOF_OF_ORIGIN = new CommitmentType("1.2.840.113549.1.9.16.6.1", "Proof of Origin", "Prova de Origem");
	public static final CommitmentType PROOF_OF_RECEIPT = new CommitmentType("1.2.840.113549.1.9.16.6.2", "Proof of Receipt", "Prova de Recebimento");
	public static final CommitmentType PROOF_OF_DELIVERY = new CommitmentType("1.2.840.113549.1.9.16.6.3", "Proof of Delivery", "Prova de Entrega");
	public static final CommitmentType PROOF_OF_SENDER = new CommitmentType("1.2.840.113549.1.9.16.6.4", "Proof of Sender", "Prova de Envio");
	public static final CommitmentType PROOF_OF_APROVAL = new CommitmentType("1.2.840.113549.1.9.16.6.5", "Proof of Aproval", "Prova de Aprovação");
	public static final CommitmentType PROOF_OF_CREATION = new CommitmentType("1.2.840.113549.1.9.16.6.6", "Proof of Creation", "Prova de Criação");

	private String value = null;
	private String shortDescriptionEnUS = null;
	private String shortDescriptionPtBr = null;

	/**
	 * Trace logging reaches this constructor's parameter types through an anonymous class. Any
	 * failure there is swallowed, so building a constant cannot fail because of logging.
	 */
	private CommitmentType(final String value, final String shortDescriptionEnUS, final String shortDescriptionPtBr) {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {
				}.getClass().getEnclosingConstructor().getParameterTypes());
			} catch (Exception e) {
				// If any error occurs don't stop the code
			}
		}
		this.shortDescriptionEnUS = shortDescriptionEnUS;
		this.shortDescriptionPtBr = shortDescriptionPtBr;
		this.value = value;
	}

	/**
	 * Compares the input case-insensitively against each constant in turn and returns the shared
	 * instance. For example, "1.2.840.113549.1.9.16.6.3" yields PROOF_OF_DELIVERY. Null or an
	 * unlisted OID yields null rather than throwing.
	 */
	public static CommitmentType getCommitmentTypeFromOid(final String oid) {
		if (oid == null) {
			return null;
		} else if (oid.equalsIgnoreCase(CommitmentType.PROOF_OF_ORIGIN.getValue())) {
			return CommitmentType.PROOF_OF_ORIGIN;
		} else if (oid.equalsIgnoreCase(CommitmentType.PROOF_OF_RECEIPT.getValue())) {
			return CommitmentType.PROOF_OF_RECEIPT;
		} else if (oid.equalsIgnoreCase(CommitmentType.PROOF_OF_DELIVERY.getValue())) {
			return CommitmentType.PROOF_OF_DELIVERY;
		} else if (oid.equalsIgnoreCase(CommitmentType.PROOF_OF_SENDER.getValue())) {
			return CommitmentType.PROOF_OF_SENDER;
		} else if (oid.equalsIgnoreCase(CommitmentType.PROOF_OF_APROVAL.getValue())) {
			return CommitmentType.PROOF_OF_APROVAL;
		} else if (oid.equalsIgnoreCase(CommitmentType.PROOF_OF_CREATION.getValue())) {
			return CommitmentType.PROOF_OF_CREATION;
		}
		return null;
	}

	public final String getValue() {
		return this.value;
	}

	public final String getShortDescriptionPtBr() {
		return this.shortDescriptionPtBr;
	}

	public final String getShortDescriptionEnUS() {
		return shortDescriptionEnUS;
	}

}
