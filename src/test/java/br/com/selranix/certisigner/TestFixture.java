package br.com.selranix.certisigner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import br.com.esec.j128.J128;
import br.com.esec.pkcs.pkcs11.sc.OpencardProperties;
import br.com.esec.pkcs.pkcs9.CounterSignatureAttribute;
import br.com.esec.pkcs.pkcs9.SigningTimeAttribute;
import br.com.esec.pkcs.pkcs9.UnstructuredNameAttribute;
import br.com.esec.pkix.etsi.ETSICommitmentTypeAttribute;
import br.com.esec.pkix.etsi.ETSISignatureTimeStampTokenAttribute;
import br.com.esec.pkix.x509.microsoft.UPN_OtherName;
import br.com.esec.sdk.certificate.ICPBrasilInformation;
import br.com.esec.sdk.xmldsig.SignatureXmlAbstract;
import br.com.selranix.certisigner.bean.GeneralConfiguration;
import br.com.selranix.certisigner.services.RepositoryServiceFactory;
import br.com.selranix.certisigner.xades4j.lpa.LPACmsManager;
import br.com.selranix.certisigner.xades4j.lpa.LPAXmlManager;
import br.com.selranix.stubs.http.FileHttpServer;
import br.com.selranix.stubs.tsa.TsaServer;

/**
 * Test fixture shared by the job tests: {@code TestFixture.start()} (idempotent) builds, under target/fixture, a test
 * PKI (root and intermediate CA, person, company, revoked, expired, untrusted and TSA certificates, CRLs, PKCS#12,
 * JKS, .cer and PKCS#8 files), trusted stores, ICP-Brasil-style signature policies and LPAs published over HTTP on
 * 127.0.0.1, the TSA stand-in, a SoftHSM2 token and general.properties; then puts the SDK in the state
 * RepositoryServiceFactory.addLicense leaves once a licence is accepted. The licence checks themselves still refuse.
 */
public final class TestFixture {

	/** Password of every key store and PIN of the token. */
	public static final String PASSWORD = "1234";
	/** ICP-Brasil-style (A1) certificate policy of the end-entity certificates. */
	public static final String CERT_POLICY_OID = "2.16.76.1.2.1.99";
	/** Person data (otherName 2.16.76.1.3.1 = BIRTH_DATE + CPF + PIS + RG + RG_ISSUER_UF). */
	public static final String PERSON_NAME = "FULANO DE TAL", BIRTH_DATE = "15031980", CPF = "12345678909", PIS = "10987654321",
			RG = "000000012345678", RG_ISSUER_UF = "SSP SP", VOTER_ID = "123456789012", CEI = "111222333444";
	/** Othername 2.16.76.1.3.5: voter id (12), zone (3), section (4), city (20) and UF (2). */
	public static final String VOTER_DATA = VOTER_ID + "001" + "0123" + String.format("%-20s", "SAO PAULO") + "SP";
	/** Company data (otherNames 2.16.76.1.3.2/3/4/7/8; the responsible person is PERSON_*). */
	public static final String COMPANY_NAME = "EMPRESA TESTE LTDA", CNPJ = "11222333000181", COMPANY_CEI = "555666777888";
	public static final String PERSON_EMAIL = "fulano@example.com", PERSON_UPN = "fulano@test.local", COMPANY_EMAIL = "contato@empresa.example.com",
			COMPANY_UPN = "empresa@test.local";
	/** SoftHSM2 library, token label and the alias of the person's key on the token. */
	public static final String HSM_LIBRARY = "/usr/lib/softhsm/libsofthsm2.so", TOKEN_LABEL = "certisigner", TOKEN_ALIAS = "person";

	/** A certificate with its key, chain (itself first) and files: name.p12, name.jks (alias name), name.cer, name.key (PKCS#8 DER). */
	public static final class Entity {
		public final String name;
		public final X509Certificate cert;
		public final PrivateKey key;
		public final X509Certificate[] chain;
		public File p12, jks, cer, keyFile;

		Entity(String name, X509Certificate cert, PrivateKey key, X509Certificate... issuers) {
			this.name = name;
			this.cert = cert;
			this.key = key;
			this.chain = new X509Certificate[issuers.length + 1];
			this.chain[0] = cert;
			System.arraycopy(issuers, 0, chain, 1, issuers.length);
		}
	}

	/** Root and intermediate CA; certificates issued by the intermediate; UNTRUSTED is issued by OTHER_ROOT, outside the trusted stores. */
	public static Entity ROOT, CA, PERSON, COMPANY, REVOKED, EXPIRED, TSA, OTHER_ROOT, UNTRUSTED;
	/** target/fixture; its trusted store (ROOT_CA, INTERMEDIATE_CA); the HTTP folder, its crl folder; the policies folder; general.properties. */
	public static File DIR, TRUSTED, WWW, CRLS, POLICIES, GENERAL_PROPERTIES;
	/** The HTTP stand-in's address (ends in "/", serves WWW: LPAv2.der, LPAv2.xml, PA_AD_*, crl/*.crl) and the TSA's. */
	public static String BASE_URL, TSA_URL;
	/** The token's slot ID and slot list index (hsmSlotNumber); TOKEN_READY: the key is on it and this JVM sees it (SOFTHSM2_CONF set). */
	public static long TOKEN_SLOT_ID = -1;
	public static int TOKEN_SLOT_INDEX = 0;
	public static boolean TOKEN_READY;

	private static boolean started;
	private static FileHttpServer http;
	private static TsaServer tsa;
	private static final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

	private TestFixture() {
	}

	/** Makes everything and enters the SDK behind the licence gate; later calls do nothing. */
	public static synchronized void start() {
		if (started)
			return;
		try {
			prepare();
			enterBehindLicenceGate();
			started = true;
		} catch (Exception e) {
			throw new IllegalStateException("Test fixture failed to start: " + e, e);
		}
	}

	/** The files, servers and token, without touching the SDK's state. */
	static void prepare() throws Exception {
		DIR = new File("target/fixture").getAbsoluteFile();
		deleteTree(DIR.toPath());
		TRUSTED = mkdirs(new File(DIR, "trusted"));
		WWW = mkdirs(new File(DIR, "www"));
		POLICIES = mkdirs(new File(DIR, "policies"));
		File keys = mkdirs(new File(DIR, "keys"));
		CRLS = mkdirs(new File(WWW, "crl"));
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		BASE_URL = "http://127.0.0.1:" + port + "/";
		makePki();
		long now = System.currentTimeMillis(), day = 86400000L;
		writeCrl(new File(CRLS, "ac-raiz-teste.crl"), ROOT);
		writeCrl(new File(CRLS, "ac-teste.crl"), CA, REVOKED.cert);
		writeCrl(new File(CRLS, "ac-outra.crl"), OTHER_ROOT);
		for (Entity e : new Entity[] { PERSON, COMPANY, REVOKED, EXPIRED, TSA, UNTRUSTED })
			writeKeyFiles(e, keys);
		write(new File(mkdirs(new File(TRUSTED, "ROOT_CA")), "ac-raiz-teste.cer"), ROOT.cert.getEncoded());
		write(new File(mkdirs(new File(TRUSTED, "INTERMEDIATE_CA")), "ac-teste.cer"), CA.cert.getEncoded());
		for (String type : new String[] { "PKCS12", "JKS" }) {
			KeyStore ks = KeyStore.getInstance(type);
			ks.load(null, null);
			ks.setCertificateEntry("ac-raiz-teste", ROOT.cert);
			ks.setCertificateEntry("ac-teste", CA.cert);
			store(ks, new File(DIR, type.equals("JKS") ? "trusted.jks" : "trusted.p12"));
		}
		TestPolicies.publish(WWW, BASE_URL, ROOT.cert, ROOT.key, new Date(now - 365 * day), new Date(now + 20 * 365 * day), new Date(now + 365 * day));
		http = FileHttpServer.start(port, WWW);
		tsa = new TsaServer(0, TSA.p12.getPath(), PASSWORD.toCharArray());
		tsa.start();
		TSA_URL = tsa.getUrl();
		makeToken();
		GENERAL_PROPERTIES = new File(DIR, "general.properties");
		writeGeneralProperties();
	}

	/**
	 * Does what RepositoryServiceFactory.addLicense does after an accepted licence: providers J128 and BC, the
	 * registrations, GENERAL_PROPERTIES as configuration file, configuration and trusted stores loaded, proxy, LPA
	 * managers run; then marks the licence loaded. Test code only, by reflection.
	 */
	static void enterBehindLicenceGate() throws Exception {
		if (Security.getProvider("J128") == null)
			Security.addProvider(new J128());
		RepositoryServiceFactory.addBouncyCastleProvider();
		SignatureXmlAbstract.setProvider("J128");
		ICPBrasilInformation.registerOtherNames();
		OpencardProperties.getInstance();
		SigningTimeAttribute.register();
		CounterSignatureAttribute.register();
		UnstructuredNameAttribute.register();
		ETSICommitmentTypeAttribute.register();
		ETSISignatureTimeStampTokenAttribute.register();
		UPN_OtherName.registerOtherName("1.3.6.1.4.1.311.20.2.3", UPN_OtherName.class);
		setStatic(RepositoryServiceFactory.class, "generalConfigurationFile", GENERAL_PROPERTIES.getAbsolutePath());
		GeneralConfiguration gc = GeneralConfiguration.getInstance();
		Method proxy = Class.forName("br.com.selranix.certisigner.services.ProxyConfigurator").getDeclaredMethod("configureProxy", String.class,
				int.class, String.class, String.class);
		proxy.setAccessible(true);
		proxy.invoke(null, gc.getProxyHost(), gc.getProxyPort(), gc.getProxyUser(), gc.getProxyPassword());
		new LPACmsManager(gc.getPathToCmsLPA(), gc.getPathToPoliciesRepository());
		new LPAXmlManager(gc.getPathToXmlLPA(), gc.getPathToPoliciesRepository());
		setStatic(RepositoryServiceFactory.class, "licenseLoaded", true);
	}

	/** The entity's certificate with its key, from its PKCS#12 through RepositoryServiceFactory. */
	public static br.com.selranix.certisigner.bean.Certificate certificate(Entity e) throws Exception {
		return RepositoryServiceFactory.getInstance(br.com.selranix.certisigner.bean.RepositoryType.CERTIFICATE_REPOSITORY_FILE_PFX, e.p12.getPath(), PASSWORD)
				.getCertificatesWithPrivateKey(false).getCertificate(0);
	}

	/** Sets a private static field (test code only). */
	public static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Reads a private static field (test code only). */
	public static Object getStatic(Class<?> type, String name) throws ReflectiveOperationException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void makePki() throws Exception {
		long now = System.currentTimeMillis(), day = 86400000L;
		Date caFrom = new Date(now - 3 * 365 * day), caTo = new Date(now + 10 * 365 * day);
		Date from = new Date(now - 30 * day), to = new Date(now + 2 * 365 * day);
		String crl = BASE_URL + "crl/";
		KeyPair k = rsa();
		ROOT = new Entity("ac-raiz-teste", build(new X500Name("CN=AC Raiz Teste, OU=Testes, O=ICP-Brasil, C=BR"), k, null, caFrom, caTo, null, 1), k.getPrivate());
		k = rsa();
		CA = new Entity("ac-teste", build(new X500Name("CN=AC Teste v1, OU=Autoridade Certificadora Raiz Teste, O=ICP-Brasil, C=BR"), k, ROOT, caFrom, caTo,
				crl + "ac-raiz-teste.crl", 0), k.getPrivate(), ROOT.cert);
		PERSON = leaf("person", PERSON_NAME + ":" + CPF, personNames(), from, to, crl + "ac-teste.crl", CA, ROOT);
		COMPANY = leaf("company", COMPANY_NAME + ":" + CNPJ, companyNames(), from, to, crl + "ac-teste.crl", CA, ROOT);
		REVOKED = leaf("revoked", "REVOGADO DE TAL:" + CPF, personNames(), from, to, crl + "ac-teste.crl", CA, ROOT);
		EXPIRED = leaf("expired", "EXPIRADO DE TAL:" + CPF, personNames(), new Date(now - 2 * 365 * day), new Date(now - day), crl + "ac-teste.crl", CA, ROOT);
		k = rsa();
		TSA = new Entity("tsa", build(new X500Name("CN=Carimbo do Tempo Teste, OU=Testes, O=ICP-Brasil, C=BR"), k, CA, from, to, crl + "ac-teste.crl", -2),
				k.getPrivate(), CA.cert, ROOT.cert);
		k = rsa();
		OTHER_ROOT = new Entity("ac-outra", build(new X500Name("CN=AC Outra, O=Fora da Cadeia, C=BR"), k, null, caFrom, caTo, null, 0), k.getPrivate());
		UNTRUSTED = leaf("untrusted", "FORA DA CADEIA:" + CPF, personNames(), from, to, crl + "ac-outra.crl", OTHER_ROOT);
	}

	private static Entity leaf(String name, String cn, GeneralNames san, Date from, Date to, String crl, Entity... issuers) throws Exception {
		KeyPair k = rsa();
		X500Name subject = new X500Name("CN=" + cn + ", OU=Certificado A1, OU=Testes, O=ICP-Brasil, C=BR");
		X509v3CertificateBuilder b = builder(subject, k, issuers[0], from, to, crl);
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
		b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(new KeyPurposeId[] { KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection }));
		b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(CERT_POLICY_OID))));
		b.addExtension(Extension.subjectAlternativeName, false, san);
		X509Certificate[] chain = new X509Certificate[issuers.length];
		for (int i = 0; i < issuers.length; i++)
			chain[i] = issuers[i].cert;
		return new Entity(name, sign(b, issuers[0].key), k.getPrivate(), chain);
	}

	/** A CA (pathLen >= 0), root when issuer is null, or the TSA (pathLen -2). */
	private static X509Certificate build(X500Name subject, KeyPair k, Entity issuer, Date from, Date to, String crl, int pathLen) throws Exception {
		X509v3CertificateBuilder b = builder(subject, k, issuer, from, to, crl);
		if (pathLen == -2) {
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
			b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
			b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(CERT_POLICY_OID))));
		} else {
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(pathLen));
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		}
		return sign(b, issuer == null ? k.getPrivate() : issuer.key);
	}

	private static X509v3CertificateBuilder builder(X500Name subject, KeyPair k, Entity issuer, Date from, Date to, String crl) throws Exception {
		JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer == null ? subject : X500Name.getInstance(issuer.cert.getSubjectX500Principal().getEncoded()),
				BigInteger.valueOf(serial.incrementAndGet()), from, to, subject, k.getPublic());
		b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(k.getPublic()));
		b.addExtension(Extension.authorityKeyIdentifier, false,
				issuer == null ? u.createAuthorityKeyIdentifier(k.getPublic()) : u.createAuthorityKeyIdentifier(issuer.cert));
		if (crl != null)
			b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
					new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crl))), null, null) }));
		return b;
	}

	private static GeneralNames personNames() {
		return new GeneralNames(new GeneralName[] { otherName("2.16.76.1.3.1", BIRTH_DATE + CPF + PIS + RG + RG_ISSUER_UF),
				otherName("2.16.76.1.3.5", VOTER_DATA), otherName("2.16.76.1.3.6", CEI), new GeneralName(GeneralName.rfc822Name, PERSON_EMAIL),
				upn(PERSON_UPN) });
	}

	private static GeneralNames companyNames() {
		return new GeneralNames(new GeneralName[] { otherName("2.16.76.1.3.4", BIRTH_DATE + CPF + PIS + RG + RG_ISSUER_UF),
				otherName("2.16.76.1.3.2", PERSON_NAME), otherName("2.16.76.1.3.3", CNPJ), otherName("2.16.76.1.3.7", COMPANY_CEI),
				otherName("2.16.76.1.3.8", COMPANY_NAME), new GeneralName(GeneralName.rfc822Name, COMPANY_EMAIL), upn(COMPANY_UPN) });
	}

	/** ICP-Brasil otherName: the value an OCTET STRING of the ASCII text, in [0] EXPLICIT. */
	private static GeneralName otherName(String oid, String value) {
		return new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier(oid),
				new DERTaggedObject(true, 0, new DEROctetString(value.getBytes(StandardCharsets.US_ASCII))) }));
	}

	private static GeneralName upn(String upn) {
		return new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"),
				new DERTaggedObject(true, 0, new DERUTF8String(upn)) }));
	}

	private static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	private static X509Certificate sign(X509v3CertificateBuilder b, PrivateKey key) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
	}

	/** A CRL of issuer, valid from an hour ago for 30 days, revoking the given certificates (key compromise, a day ago). */
	private static void writeCrl(File file, Entity issuer, X509Certificate... revoked) throws Exception {
		long now = System.currentTimeMillis();
		X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(issuer.cert.getSubjectX500Principal().getEncoded()), new Date(now - 3600000L));
		b.setNextUpdate(new Date(now + 30 * 86400000L));
		for (X509Certificate c : revoked)
			b.addCRLEntry(c.getSerialNumber(), new Date(now - 86400000L), CRLReason.keyCompromise);
		b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(now)));
		b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuer.cert));
		write(file, b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.key)).getEncoded());
	}

	private static void writeKeyFiles(Entity e, File folder) throws Exception {
		e.p12 = new File(folder, e.name + ".p12");
		e.jks = new File(folder, e.name + ".jks");
		e.cer = new File(folder, e.name + ".cer");
		e.keyFile = new File(folder, e.name + ".key");
		for (String type : new String[] { "PKCS12", "JKS" }) {
			KeyStore ks = KeyStore.getInstance(type);
			ks.load(null, null);
			ks.setKeyEntry(e.name, e.key, PASSWORD.toCharArray(), e.chain);
			store(ks, type.equals("JKS") ? e.jks : e.p12);
		}
		write(e.cer, e.cert.getEncoded());
		write(e.keyFile, e.key.getEncoded());
	}

	/**
	 * A SoftHSM2 token labelled TOKEN_LABEL (PIN PASSWORD) in the folder of SOFTHSM2_CONF (target/fixture/softhsm
	 * when unset), made with softhsm2-util. When this JVM has SOFTHSM2_CONF set (so its libsofthsm2 sees the token), the
	 * person's key and chain are imported through SunPKCS11 under TOKEN_ALIAS, and the session logged out again.
	 */
	private static void makeToken() throws Exception {
		String env = System.getenv("SOFTHSM2_CONF");
		File conf = env != null ? new File(env).getAbsoluteFile() : new File(DIR, "softhsm/softhsm2.conf");
		File tokens = new File(conf.getParentFile(), "tokens");
		deleteTree(tokens.toPath());
		mkdirs(tokens);
		write(conf, ("directories.tokendir = " + tokens.getPath() + "\nobjectstore.backend = file\nlog.level = ERROR\n").getBytes(StandardCharsets.UTF_8));
		String out = run(conf, "softhsm2-util", "--init-token", "--free", "--label", TOKEN_LABEL, "--pin", PASSWORD, "--so-pin", "12345678");
		Matcher m = Pattern.compile("reassigned to slot (\\d+)").matcher(out);
		if (!m.find())
			throw new IOException("softhsm2-util gave no slot: " + out);
		TOKEN_SLOT_ID = Long.parseLong(m.group(1));
		if (env == null)
			return;
		AuthProvider p = (AuthProvider) Security.getProvider("SunPKCS11").configure("--name=FixtureImport\nlibrary=" + HSM_LIBRARY + "\nslot=" + TOKEN_SLOT_ID + "\n");
		KeyStore token = KeyStore.getInstance("PKCS11", p);
		token.load(null, PASSWORD.toCharArray());
		token.setKeyEntry(TOKEN_ALIAS, PERSON.key, null, PERSON.chain);
		p.logout();
		TOKEN_READY = true;
	}

	private static String run(File conf, String... command) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		pb.environment().put("SOFTHSM2_CONF", conf.getPath());
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IOException(String.join(" ", command) + " failed: " + out);
		return out;
	}

	private static void writeGeneralProperties() throws IOException {
		String t = TRUSTED.getPath();
		StringBuilder s = new StringBuilder("# Written by the test fixture\n");
		String[] roles = { "DEFAULT", "SIGNATURE", "AUTHENTICATION", "CRYPTOGRAPHY", "TIMESTAMP_AUTHORITY", "SSL_CONTEXT" };
		for (int i = 0; i < roles.length; i++)
			store(s, i + 1, roles[i], "Directory", t, "", i == 0);
		store(s, 7, "TRUSTED_PFX", "PFX", new File(DIR, "trusted.p12").getPath(), PASSWORD, false);
		store(s, 8, "TRUSTED_JKS", "JKS", new File(DIR, "trusted.jks").getPath(), PASSWORD, false);
		String[][] values = { { "pathToCrlCache", mkdirs(new File(DIR, "crl-cache")).getPath() }, { "dateFormat", "dd/MM/yyyy" }, { "timeFormat", "HH:mm:ss" },
				{ "dataDigestAlgorithm", "SHA-256" }, { "keyUsageEnforce", "true" }, { "keyUsageExtendedEnforce", "true" }, { "encryptionAlgorithm", "RSA" },
				{ "tsaAddress", TSA_URL }, { "tsaTrustedCa", t }, { "tsaTrustedCaPin", "" }, { "tsaDigestAlgorithm", "SHA-256" }, { "tsaCertReq", "true" },
				{ "tsaUseNonce", "true" }, { "sslClientCertificate", "" }, { "sslClientCertificatePassword", "" }, { "sslTrustedCa", t }, { "sslTrustedCaPin", "" },
				{ "pathToCrlRepository", mkdirs(new File(DIR, "repository/crl")).getPath() },
				{ "pathToOcspRepository", mkdirs(new File(DIR, "repository/ocsp")).getPath() },
				{ "pathToSignerRepository", mkdirs(new File(DIR, "repository/signer")).getPath() }, { "pathToPoliciesRepository", POLICIES.getPath() },
				{ "pathToXmlLPA", BASE_URL + "LPAv2.xml" }, { "pathToCmsLPA", BASE_URL + "LPAv2.der" }, { "criptoAlgorithm", "AES/CBC/PKCS5Padding" },
				{ "criptoKeySize", "128" }, { "criptoProvider", "SunJCE" }, { "criptoIvSize", "16" }, { "hardwareRepository", "HSM" },
				{ "hsmLibName", HSM_LIBRARY }, { "hsmSlotNumber", String.valueOf(TOKEN_SLOT_INDEX) }, { "offlineMode", "false" }, { "proxy.host", "" },
				{ "proxy.port", "-1" }, { "proxy.user", "" }, { "proxy.password", "" }, { "autoPost", "true" }, { "hostTecnology", "JAVA" } };
		for (String[] v : values)
			s.append(v[0]).append(" = ").append(v[1]).append('\n');
		write(GENERAL_PROPERTIES, s.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	private static void store(StringBuilder s, int id, String name, String type, String local, String password, boolean isDefault) {
		String p = "pathToCertificateManager." + id + ".";
		s.append(p).append("local = ").append(local).append('\n').append(p).append("name = ").append(name).append('\n').append(p).append("type = ")
				.append(type).append('\n').append(p).append("password = ").append(password).append('\n').append(p).append("default = ")
				.append(isDefault).append('\n');
	}

	private static void store(KeyStore ks, File file) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			ks.store(out, PASSWORD.toCharArray());
		}
	}

	private static void write(File file, byte[] data) throws IOException {
		mkdirs(file.getParentFile());
		Files.write(file.toPath(), data);
	}

	private static File mkdirs(File dir) {
		dir.mkdirs();
		return dir;
	}

	private static void deleteTree(Path root) throws IOException {
		if (!Files.exists(root))
			return;
		List<Path> paths = new ArrayList<Path>();
		try (Stream<Path> walk = Files.walk(root)) {
			walk.forEach(paths::add);
		}
		paths.sort(Comparator.reverseOrder());
		for (Path p : paths)
			Files.delete(p);
	}
}
