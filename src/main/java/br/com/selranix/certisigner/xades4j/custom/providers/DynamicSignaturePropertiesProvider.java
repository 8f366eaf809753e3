package br.com.selranix.certisigner.xades4j.custom.providers;

import br.com.selranix.certisigner.util.Utilities;
import br.com.selranix.certisigner.xades4j.custom.properties.CertificateValuesProperty;
import br.com.selranix.certisigner.xades4j.custom.properties.CompleteCertificateRefsProperty;
import br.com.selranix.certisigner.xades4j.custom.properties.CompleteRevocationRefsProperty;
import br.com.selranix.certisigner.xades4j.custom.properties.RevocationValuesProperty;
import br.com.selranix.certisigner.xades4j.policy.QPropertyID;
import br.com.selranix.certisigner.xades4j.policy.SignaturePolicy;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xades4j.providers.SignaturePropertiesCollector;
import xades4j.providers.SignaturePropertiesProvider;
import xades4j.providers.ValidationData;
import xades4j.providers.ValidationDataException;
import xades4j.providers.ValidationDataProvider;
import xades4j.providers.impl.DefaultSignaturePropertiesProvider;

/**
 * Adds the default properties and then, when a policy is set, the unsigned properties it mandates.
 * Those are built from validation data for the configured certificates.
 */
public class DynamicSignaturePropertiesProvider extends DefaultSignaturePropertiesProvider implements
		SignaturePropertiesProvider {

	// Logger instance
	private static Logger logger = LoggerFactory
			.getLogger(DynamicSignaturePropertiesProvider.class);

	private SignaturePolicy policy;
	private ValidationDataProvider validationDataProvider;
	private List<X509Certificate> certificates;
	/**
	 * Filled on first need by loadValidationData and never cleared. Later calls on the same
	 * instance reuse it, even after setCertificates.
	 */
	private ValidationData validationData;

	/**
	 * Default constructor.
	 */
	public DynamicSignaturePropertiesProvider() {

		// Everything is null here, so with no policy
		// populateSignaturePropertiesFromSignaturePolicy adds nothing beyond the defaults.
		this(null, null, null);

		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {}.getClass()
						.getEnclosingConstructor().getParameterTypes());				
			} catch (Exception e) {
				// Nothing to do
			}
		}
	}

	/**
	 * Creates a new DynamicSignatureProperties instance.
	 * 
	 * @param policy
	 *            The {@link SignaturePolicy} instance
	 */
	public DynamicSignaturePropertiesProvider(SignaturePolicy policy) {

		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {}.getClass()
						.getEnclosingConstructor().getParameterTypes());				
			} catch (Exception e) {
				// Nothing to do
			}
		}

		this.policy = policy;
	}

	/**
	 * Creates a new DynamicSignatureProperties instance.
	 * 
	 * @param policy
	 *            The {@link SignaturePolicy} instance
	 * @param validationDataProvider
	 *            The {@link ValidationDataProvider} instance
	 * @param certificates
	 *            The {@link X509Certificate} lists instance
	 */
	public DynamicSignaturePropertiesProvider(
			SignaturePolicy policy,
			ValidationDataProvider validationDataProvider,
			List<X509Certificate> certificates) {

		this(policy);

		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new Object() {}.getClass()
						.getEnclosingConstructor().getParameterTypes());				
			} catch (Exception e) {
				// Nothing to do
			}
		}

		this.validationDataProvider = validationDataProvider;
		this.certificates = certificates;
	}

	/**
	 * Adds the optional properties to be used.
	 * 
	 * @param collector
	 *            Collector for the extra signature properties.
	 */
	@Override
	public void provideProperties(SignaturePropertiesCollector collector) {

		// A ValidationDataException is logged and rethrown unchecked, so signing stops instead of
		// producing a signature without the mandated properties.
		try {
			// Add the default properties
			super.provideProperties(collector);

			// Call the method to populates the properties from the signature
			// policy.
			this.populateSignaturePropertiesFromSignaturePolicy(collector);

		} catch (ValidationDataException e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e.getMessage(), e);
		}

	}

	/**
	 * Sets the signature properties from the policy for the signature to be
	 * created based on the mandated unsigned qualifying properties information.
	 * 
	 * @param collector
	 *            Collector for the extra signature properties.
	 * @throws ValidationDataException
	 */
	public void populateSignaturePropertiesFromSignaturePolicy(
			SignaturePropertiesCollector collector)
			throws ValidationDataException {

		// Without a policy only the defaults are produced. The getter chain below expects every
		// level of the policy to be present.
		if (this.policy != null) {
			// Get the mandated unsigned qualifiers properties
			List<QPropertyID> mandatedProperties = this.policy
					.getSignPolicyInfo()
					.getSignatureValidationPolicy()
					.getCommonRules()
					.getSignerAndVerifierRules()
					.getSignerRules()
					.getMandatedUnsignedQProperties().getqPropertyID();

			if (mandatedProperties != null) {
				for (QPropertyID prop : mandatedProperties) {
					// The test is whether the policy entry is contained in the property name, not
					// equality. Branches are tried in this order and only the first match applies
					// to each entry.
					if ("CompleteCertificateRefs".contains(prop.getContent())) {
						// Loaded at most once; any later branch reuses the cached data.
						this.validationData = this.loadValidationData();
						// The first certificate is taken as the signer's and dropped, so at least
						// one is required. For example, signer, intermediate and root give two
						// refs. Copying detaches the result from the view returned by subList.
						List<X509Certificate> certsToAdd = this.validationData
								.getCerts();
						// Remove the signer certificate.
						certsToAdd = new ArrayList<X509Certificate>(certsToAdd
								.subList(1, certsToAdd.size()));

						// Create the CompleteRefs property with the
						// validation data certificates
						CompleteCertificateRefsProperty certRefProp = new CompleteCertificateRefsProperty(
								certsToAdd);

						// Set the property
						collector.addOtherSignatureProperty(certRefProp);

					} else if ("CertificateValues".contains(prop.getContent())) {
						// Unlike the refs property, the signer certificate is kept here.
						this.validationData = this.loadValidationData();
						List<X509Certificate> certsToAdd = this.validationData
								.getCerts();

						// Create the CertificateValues property with the
						// validation data certificates
						CertificateValuesProperty certValProp = new CertificateValuesProperty(
								certsToAdd);

						// Set the property
						collector.addOtherSignatureProperty(certValProp);
					} else if ("RevocationValues".contains(prop.getContent())) {
						this.validationData = this.loadValidationData();
						// CRLs are passed on exactly as the validation data returns them; an empty
						// collection is accepted.
						Collection<X509CRL> crlsToAdd = this.validationData.getCrls();

						// Create the RevocationValues property with the
						// validation data CRLs
						RevocationValuesProperty revocationValuesProp = new RevocationValuesProperty(
								crlsToAdd);

						// Set the property
						collector.addOtherSignatureProperty(revocationValuesProp);
					} else if ("CompleteRevocationRefs".contains(
							prop.getContent())) {
						this.validationData = this.loadValidationData();
						Collection<X509CRL> crlsToAdd = this.validationData.getCrls();

						// Create the CompleteRevocationRefs property with the
						// validation data CRLs
						CompleteRevocationRefsProperty revocationRefProp = new CompleteRevocationRefsProperty(
								crlsToAdd);

						// Set the property
						collector
								.addOtherSignatureProperty(revocationRefProp);
					}
				}
			}
		}
	}

	/**
	 * Load validation data if necessary.
	 * 
	 * @return The {@link ValidationData} instance
	 * @throws ValidationDataException
	 */
	private ValidationData loadValidationData() throws ValidationDataException {

		// validationDataProvider must be set whenever the policy mandates any of these properties.
		if (this.validationData == null) {
			// Load validation data
			this.validationData = this.validationDataProvider
					.getValidationData(this.certificates);

			// A null result becomes a checked exception, which provideProperties logs and rethrows
			// unchecked.
			if (this.validationData == null) {
				throw new ValidationDataException("Validation data not provided");
			}
		}

		return this.validationData;
	}

	public ValidationDataProvider getValidationDataProvider() {
		return validationDataProvider;
	}

	public void setValidationDataProvider(
			ValidationDataProvider validationDataProvider) {
		this.validationDataProvider = validationDataProvider;
	}

	public List<X509Certificate> getCertificates() {
		return certificates;
	}

	/**
	 * Does not discard validation data that has already been loaded.
	 */
	public void setCertificates(List<X509Certificate> certificates) {
		this.certificates = certificates;
	}

}
