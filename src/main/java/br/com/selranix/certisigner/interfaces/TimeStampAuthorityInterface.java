/*
 * Declares ways to build TimeStampInformation from an imprint, from encoded token bytes or a
 * stream, or from a parsed Bouncy Castle TimeStampToken.
 */
package br.com.selranix.certisigner.interfaces;

import br.com.selranix.certisigner.bean.TimeStampInformation;
import br.com.selranix.certisigner.exceptions.SignerException;

import java.io.InputStream;

import org.bouncycastle.tsp.TimeStampToken;

public interface TimeStampAuthorityInterface {
	
	TimeStampInformation getTimeStampInfoFromImprint(final byte[] imprint) throws SignerException;
	
	TimeStampInformation getTimeStampInfo(final byte[] timeStamp) throws SignerException;
	
	TimeStampInformation getTimeStampInfo(final InputStream is) throws SignerException;
	
	/**
	 * Takes both the message and the encoded time stamp, so the token can be checked against that
	 * message.
	 */
	TimeStampInformation validateTimeStamp(final byte[] message, final byte[] timeStamp) throws SignerException;
	
	TimeStampInformation newInstance(final TimeStampToken timeStamp) throws SignerException;

}
