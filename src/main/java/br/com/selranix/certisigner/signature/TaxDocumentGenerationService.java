package br.com.selranix.certisigner.signature;

import br.com.selranix.certisigner.bean.GeneralConfiguration;
import br.com.selranix.certisigner.exceptions.SignerException;
import br.com.selranix.certisigner.interfaces.repository.RepositoryInterface;
import br.com.selranix.certisigner.xades4j.SDKAlgorithmsProvider;
import br.com.esec.jca.CryptoFactory;
import br.com.esec.sdk.device.CertificateAndKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.apache.xml.security.algorithms.JCEMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TaxDocumentGenerationService this class is responsible for signing a given
 * tax document.
 *
 *
 */
public class TaxDocumentGenerationService extends AbstractSignatureGeneration {

  /** Logger. */
  private static final Logger log = LoggerFactory
      .getLogger(TaxDocumentGenerationService.class);

  /**
   * Standard Constructor.
   *
   * @param repositoryInterface Object representing a certificates repository.
   * @throws SignerException Occurs when the object is undefined or invalid.
   */
  TaxDocumentGenerationService(RepositoryInterface repositoryInterface)
      throws SignerException {
    super(repositoryInterface);

    // Register the XMLDSig provider if it is not registered yet
    if (Security.getProvider("ApacheXMLDSig") == null) {
      // Registration is global to the JVM; the null check keeps repeated construction from adding
      // the provider twice.
      Security.addProvider(new XMLDSigRI()); // register XMLDsig Provider
    }
  }

  public ResultSignatureGeneration signDocument(String documentPath,
      String outputPath, X509Certificate certificate) throws SignerException {

    ResultSignatureGeneration result = new ResultSignatureGeneration();

    result.setOriginalFilePath(documentPath); // Store original path
    
    try {
    	
    	// Gets the singleton
        GeneralConfiguration config = GeneralConfiguration.getInstance();
        
    	// Algorithms
    	SDKAlgorithmsProvider algorithmProvider = new SDKAlgorithmsProvider(config.getDataDigestAlgorithm(),
                config.getTsaDigestAlgorithm());

    	// Get implementation specific and default algorithms
        String signatureAlgorithmURI = algorithmProvider.getSignatureAlgorithm(config.getEncryptionAlgorithm()).getUri();
        String digestAlgorithmURI = algorithmProvider.getDigestAlgorithmForDataObjsReferences();

        //private key and public key certificate.
        CertificateAndKey privateKeyEntry = repositoryInterface.getCertAndKey(certificate);

        // Create a XMLSignatureFactory that will be used to generate the enveloped signature.
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", "ApacheXMLDSig");

        log.debug("Pega Key info factory");
        // Create a KeyInfo factory and an X509Data holding the signer certificate.
        KeyInfoFactory kif = fac.getKeyInfoFactory();

        X509Data x509d = kif.newX509Data(Collections.singletonList(certificate));

        log.debug("Cria a tag key info");
        // Create the KeyInfo containing the X509Data.
        KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(x509d));

        log.debug("Cria um document builder");
        // Instantiate the document to be signed.
        // xml document to sign
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for XML signatures to canonicalize and resolve elements
        // correctly.
        dbf.setNamespaceAware(true);
        // Do not resolve external entities or DTDs
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // External entities and DTDs are disabled so parsing the input never reads outside
        // resources.
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        //Create a Document from a file or stream
        Document doc = dbf.newDocumentBuilder().parse(new java.io.FileInputStream(documentPath));

        //Gets all elements that have an attribute "Id"
        XPathExpression expr = XPathFactory.newInstance().newXPath().compile("//*[@Id]");
        // Every element carrying an Id attribute gets its own signature, so a document with n such
        // elements receives n Signature elements.
        NodeList nl = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

        // Transforms used by each reference: ENVELOPED and canonicalization.
        List<Transform> transformList = new ArrayList<Transform>();
        // Enveloped transform first so each signature excludes itself from its own digest, then
        // inclusive C14N 1.0.
        transformList.add(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
        transformList.add(fac.newTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", (TransformParameterSpec) null ));
        
        // Checked after building the transforms but before any signing, so a document without Id
        // elements fails without writing output.
        if (nl.getLength() == 0){
        	throw new SignerException("Elemento com atributo Id não foi encontrado");
        }

        for (int s = 0; s < nl.getLength(); s++) {
        	Element nfElem = (Element) nl.item(s);
            
        	//validacao da nota e do certificado
    		log.debug("Valida a nota e o certificado");
    		DetailSignatureGeneration detail = new DetailSignatureGeneration();
    		detail.setValid(true);

    		TaxDocumentValidationService nfeValidationService = new TaxDocumentValidationService(repositoryInterface);

    		// Tax rules run per element before signing; any failure aborts the whole document with
    		// all error messages joined inside braces.
    		nfeValidationService.validateTaxRules(certificate, nfElem, detail);

    		if (!detail.isValid()) {
    			StringBuilder msg = new StringBuilder();
    			msg.append("A assinatura de documento fiscal não passou no teste de validação");
    			msg.append(System.getProperty("line.separator"));
    			msg.append('{');
    			msg.append(System.getProperty("line.separator"));
    			for (ErrorMessageInterface emi: detail.getErrorMessages()) {
    				msg.append(emi.getMessage());
    				msg.append(System.getProperty("line.separator"));
    			}
    			msg.append('}');
    			throw new SignerException(msg.toString());
    		}

            //It gets the nodes attribute id from elements.
            //set the Id as an anchor to be sign.
            Attr attrId = nfElem.getAttributeNode("Id");            
            // Marks Id as a DOM ID so the "#id" reference below can be resolved; without it
            // dereferencing the URI fails.
            nfElem.setIdAttributeNode(attrId, true);

           
            Reference ref = fac.newReference("#" + nfElem.getAttribute("Id"), fac
                    .newDigestMethod(digestAlgorithmURI, null), transformList, null,
                    null);

            // Create the SignedInfo
            log.info("Pega signed info");
            SignedInfo si = fac.newSignedInfo(fac
                    .newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
                            (C14NMethodParameterSpec) null), fac.newSignatureMethod(
                    signatureAlgorithmURI, null), Collections.singletonList(ref));

            // Create a new XML Signature
            log.debug("Cria signature");
            XMLSignature signature = fac.newXMLSignature(si, keyInfo);

            // Create a DOMSignContext and specify the PrivateKey and location of the resulting
            // XMLSignature's parent element.
            log.debug("Cria o contexto xml para assinatura");
            // The signature is appended to the parent of the signed element, making it a sibling
            // of that element.
            DOMSignContext dsc = new DOMSignContext(privateKeyEntry.getPrivateKey(), nfElem.getParentNode());

            // Start crypto provider for signing
            String providerName = repositoryInterface.getProviderName();

            log.debug("Utiliza o seguinte provider para assinatura: " + providerName);

            // Maps the signature URI to a JCE algorithm name so the repository provider can be set
            // up for it.
            String cryptoObjectId = JCEMapper.translateURItoJCEID(signatureAlgorithmURI);

            // Initialize crypto for signing
            CryptoFactory.getFactory().createSignature(cryptoObjectId, providerName);

            // Forces the XML signer to use the repository's provider, which holds the private key.
            dsc.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", Security
                    .getProvider(providerName));

            //sign document
            log.debug("Inicia assinatura");            
            signature.sign(dsc);
        }

        // outFile is the file where the resulting XML with signature is stored
        String outFile;
        
        // With no output path, the result goes next to the input as "<input>.xml"; a directory
        // path gets that same file name inside it.
        if (outputPath == null || outputPath.equalsIgnoreCase("")){
        	outFile = documentPath + ".xml";
        } else {
        	// verifica se o caminho informado é um diretorio
        	File fOutFinal = new File(outputPath);
        	if (fOutFinal.isDirectory()) {
        		String originalFileName = documentPath + ".xml";
        		File fOutOriginal = new File(originalFileName);
        		outFile = outputPath + File.separator + fOutOriginal.getName();
        	} else {
        		outFile = outputPath;
        	}
        }
        
        // Output the resulting document.
        OutputStream os = new java.io.FileOutputStream(outFile + ".tmp");
        // Instantiate the transform factory.
        TransformerFactory tfHeader = TransformerFactory.newInstance();
        Transformer transHeader = tfHeader.newTransformer();
        DOMSource domHeader = new DOMSource(doc);
        StreamResult sr = new StreamResult(os);
        transHeader.transform(domHeader, sr);
        os.close();
        
        // nao altera o arquivo original, faz a mudanca no arquivo destino
		File from = new File(outFile);
		File to = from;
		// Finds the first free backup name by appending ".old" repeatedly, e.g. out.xml,
		// out.xml.old, out.xml.old.old, so an existing file is kept.
		while (true){
			if (newFileNameToOldFile(to)) {
				break;
			} else {
				to = new File(to.getAbsolutePath() + ".old");
			}
		}
		// An existing destination is moved aside to its backup name before the temp file takes its
		// place; the input document is never overwritten.
		if (from.exists() && !from.renameTo(new File(to.getAbsolutePath()))) {
			throw new SignerException("Não foi possível renomear o arquivo " + outFile);
		}

		// renomeia o arquivo temporario com o nome do arquivo destino
		File tmpFile = new File(outFile + ".tmp");
		if (!tmpFile.renameTo(new File(outFile))) {
			throw new SignerException("Não foi possível renomear o arquivo " + tmpFile.getAbsolutePath());
		}

        result.setProcessedFilePath(outFile);
    } catch (Exception ex) {
		// Every failure, including a rule violation, is rewrapped, so callers only see
		// SignerException carrying the original cause.
		throw new SignerException(0, 0, 0, ex.getLocalizedMessage(), ex);
    }

    // Reached only when every element was validated and signed and the file was written.
    result.setValid(true);
    return result;
  }

}
