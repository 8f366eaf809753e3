/*
 * Serves the time-stamp authority interface by handing each request to a newly built
 * TimeStampService. Every method reads five settings from the GeneralConfiguration singleton at
 * call time: the TSA address, the SSL client certificate and its password, the certificate-request
 * flag and the nonce flag. A configuration change therefore takes effect on the next call. No
 * state is held between calls apart from the static logger, and failures reach callers wrapped in
 * SignerException.
 */
package br.com.selranix.certisigner.timestamp;

import br.com.selranix.certisigner.bean.GeneralConfiguration;
import br.com.selranix.certisigner.bean.TimeStampInformation;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.exceptions.TimeStampTokenException;
import br.com.selranix.certisigner.interfaces.TimeStampAuthorityInterface;
import br.com.selranix.certisigner.util.Utilities;

import java.io.InputStream;

import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStamp implements TimeStampAuthorityInterface {

	private static Logger logger = LoggerFactory
			.getLogger(TimeStamp.class);

	public TimeStamp() {

	    // Reflection errors during trace logging are swallowed, so logging can never make
	    // construction fail.
	    if (logger.isTraceEnabled()) {
	      try {
	        // anonymous class gives access to the enclosing constructor for trace logging
	        Utilities.printLogConstructor(logger,
	            new Object() {}.getClass().getEnclosingConstructor()
	                .getParameterTypes());
	      } catch (Exception e) {
	      }
	    }
	  }

	@Override
	public TimeStampInformation getTimeStampInfoFromImprint(byte[] toTimeStamp)
			throws SignerException {

		// The anonymous class is created only when tracing is on, and its enclosing method names
		// this call in the log.
		if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger,
                new Object() {}.getClass().getEnclosingMethod());
		}
		try {

			GeneralConfiguration generalConfiguration = GeneralConfiguration
					.getInstance();

			// The bytes go to requestTimeStamp, whereas getTimeStampInfo(byte[]) hands them to
			// requestTimeStampOfContent.
			return new TimeStampService(generalConfiguration.getTsaAddress(),
					generalConfiguration.getSslClientCertificate(),
					generalConfiguration.getSslClientCertificatePassword(),
					generalConfiguration.getTsaCertReq(),
					generalConfiguration.getTsaUseNonce())
					.requestTimeStamp(toTimeStamp);

		} catch (TimeStampTokenException e) {

			// Only TimeStampTokenException is wrapped here. Runtime exceptions from the
			// configuration or the service propagate unchanged, unlike in the other methods, which
			// wrap any Exception.
			throw new SignerException(e);
		}
	}

	@Override
	public TimeStampInformation getTimeStampInfo(byte[] toTimeStamp)
			throws SignerException {

		if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger,
                new Object() {}.getClass().getEnclosingMethod());
		}

		try {

			GeneralConfiguration generalConfiguration = GeneralConfiguration
					.getInstance();

			return new TimeStampService(generalConfiguration.getTsaAddress(),
					generalConfiguration.getSslClientCertificate(),
					generalConfiguration.getSslClientCertificatePassword(),
					generalConfiguration.getTsaCertReq(),
					generalConfiguration.getTsaUseNonce())
					.requestTimeStampOfContent(toTimeStamp);

		} catch (Exception e) {

			// Catching Exception wraps runtime failures as well, so callers see only
			// SignerException from this method.
			throw new SignerException(e);
		}
	}

	@Override
	public TimeStampInformation getTimeStampInfo(InputStream toTimeStamp)
			throws SignerException {

		if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger,
                new Object() {}.getClass().getEnclosingMethod());
		}

		try {

			GeneralConfiguration generalConfiguration = GeneralConfiguration
					.getInstance();

			return new TimeStampService(generalConfiguration.getTsaAddress(),
					generalConfiguration.getSslClientCertificate(),
					generalConfiguration.getSslClientCertificatePassword(),
					generalConfiguration.getTsaCertReq(),
					generalConfiguration.getTsaUseNonce())
					.requestTimeStampOfStream(toTimeStamp);

		} catch (Exception e) {

			throw new SignerException(e);
		}
	}

	/**
	 * Each call builds a new service, so repeated validations share no connection or cached state
	 * through this class.
	 */
	@Override
	public TimeStampInformation validateTimeStamp(byte[] toValidate,
			byte[] timeStamp) throws SignerException {

		if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger,
                new Object() {}.getClass().getEnclosingMethod());
		}

		try {

			GeneralConfiguration generalConfiguration = GeneralConfiguration
					.getInstance();

			// The data and the token bytes are passed to the service unchanged and in that order.
			return new TimeStampService(generalConfiguration.getTsaAddress(),
					generalConfiguration.getSslClientCertificate(),
					generalConfiguration.getSslClientCertificatePassword(),
					generalConfiguration.getTsaCertReq(),
					generalConfiguration.getTsaUseNonce()).validateTimeStamp(
					toValidate, timeStamp);

		} catch (Exception e) {

			throw new SignerException(e);
		}
	}

	@Override
	public TimeStampInformation newInstance(TimeStampToken timeStampToken)
			throws SignerException {

		if (logger.isTraceEnabled()) {
            Utilities.printLogMethod(logger,
                new Object() {}.getClass().getEnclosingMethod());
		}

		try {

			GeneralConfiguration generalConfiguration = GeneralConfiguration
					.getInstance();

			new TimeStampService(
					generalConfiguration.getTsaAddress(),
					generalConfiguration.getSslClientCertificate(),
					generalConfiguration.getSslClientCertificatePassword(),
					generalConfiguration.getTsaCertReq(),
					generalConfiguration.getTsaUseNonce());

			// The conversion is a static call, so its result depends only on the given token and
			// not on the configured TSA settings.
			return TimeStampService.toTimeStampInformation(timeStampToken);

		} catch (Exception e) {

			throw new SignerException(e);
		}
	}

}
