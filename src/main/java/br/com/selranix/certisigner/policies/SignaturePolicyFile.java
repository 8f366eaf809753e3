/*
 * Holds a signature policy source, a stream or a byte array, and on demand parses its XML with
 * XStream into a SignaturePolicy. getPolicyFile runs the parse and returns the same object, and
 * getPolicy then yields the result. Until then, or if parsing fails, the policy stays null.
 */
package br.com.selranix.certisigner.policies;

import br.com.selranix.certisigner.bean.PolicyQualifierVersion;
import br.com.selranix.certisigner.util.Utilities;
import br.com.selranix.certisigner.xades4j.policy.SignaturePolicy;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignaturePolicyFile{
	
	private static Logger logger = LoggerFactory.getLogger(SignaturePolicyFile.class);

	/**
	 * Parses again on every call and always returns this, so check getPolicy for null to learn
	 * whether parsing worked.
	 */
	public SignaturePolicyFile getPolicyFile(){		
		return loadPolicy(); 	
	}
	
	
	
	protected SignaturePolicy policy = null;

	public SignaturePolicy getPolicy() {
		return policy;
	}

	public void setPolicy(SignaturePolicy policy) {
		this.policy = policy;
	}
	
	public SignaturePolicyFile(InputStream untrustedSource, PolicyQualifierVersion policyQualifierVersion)
	{
		rastro: {
			if (!logger.isTraceEnabled())
				break rastro;
			try
			{
				Utilities.printLogConstructor(logger, new Object() {
							}.getClass().getEnclosingConstructor()
						.getParameterTypes());
			}
			catch (Exception e)
			{
			}
		}
		
		// Only the stream is set here and fileBytes stays null, so loadPolicy reads this stream.
		this.file = untrustedSource;
		this.policyQualifierVersion = policyQualifierVersion;
		
	}
	

	public SignaturePolicyFile(byte[] fileBytes, PolicyQualifierVersion policyQualifierVersion)
	{
		rastro: {
			if (!logger.isTraceEnabled())
				break rastro;
			try
			{
				Utilities.printLogConstructor(logger, new Object() {
							}.getClass().getEnclosingConstructor()
						.getParameterTypes());
			}
			catch (Exception e)
			{
			}
		}
		
		this.fileBytes = fileBytes ;
		this.policyQualifierVersion = policyQualifierVersion;
		
	}

	protected PolicyQualifierVersion policyQualifierVersion;

	protected InputStream file = null;
	protected byte[] fileBytes = null; 

	/**
	 * Reads the policy XML from the stream, or else from the byte array, into {@link #policy}.
	 * 
	 * @return this object
	 */	
	 private SignaturePolicyFile loadPolicy(){		 
		rastro: {
			if (!logger.isTraceEnabled())
				break rastro;
			Utilities.printLogMethod(logger, new Object() {
			}.getClass().getEnclosingMethod());
		}
		
		
		 try {
			 XStream xstream = new XStream();
			 // Default security rejects unlisted types; the wildcard then admits only classes
			 // under br.com.selranix.certisigner and its subpackages, which include
			 // SignaturePolicy's package.
			 XStream.setupDefaultSecurity(xstream);
			 xstream.allowTypesByWildcard(new String[] { "br.com.selranix.certisigner.**" });
			 xstream.processAnnotations(SignaturePolicy.class);
			 InputStream stream = this.file; 
			 // The stream wins when both sources are set; when neither is set, null is handed to
			 // fromXML.
			 if(this.file == null && fileBytes != null){
				 stream = new ByteArrayInputStream(fileBytes);
			 }
		    setPolicy((SignaturePolicy) xstream.fromXML(stream));
		    
		} catch (Exception e) {
			// A parse error is only logged at warn level, and policy keeps its previous value.
			logger.warn("Exception: {}", e.getMessage() );
		}			
		
		
		 return this;
	}
	
	 public PolicyQualifierVersion getPolicyQualifierVersion() {
		return policyQualifierVersion;
	}

	public InputStream getFile() {
		return file;
	}

	public byte[]	getFileBytes() {
		return fileBytes;
	}

	 

	
	
}
