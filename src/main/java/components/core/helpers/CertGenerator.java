package components.core.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import sun.security.x509.AlgorithmId;
import sun.security.x509.BasicConstraintsExtension;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.DNSName;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNameInterface;
import sun.security.x509.GeneralNames;
import sun.security.x509.IPAddressName;
import sun.security.x509.SubjectAlternativeNameExtension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * The agent's own certificates: a root CA (agentCA.p12, alias rootCa) and the web server certificate signed by
 * it (agent.jks, alias keystore-secret) for localhost, this host and its IPv4 addresses.
 */
public class CertGenerator
{
	public static final String CA_ALIAS = "rootCa";
	public static final String CA_PASSWORD = "KEYSTORE_PASSWORD";
	public static final String CERT_ALIAS = "keystore-secret";
	private static final String SIG_ALG = "SHA256withRSA";
	/**
	 * Milliseconds in a day, used for validity lengths and for the back-dated start.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	/**
	 * Creates the server key store, signed by the CA at caPath (created first when missing).
	 * @param networks the host's IPv4 interface addresses
	 * @param extraNames further subject alternative names (DNSName, IPAddressName), may be null
	 */
	public static void generateCert(String keyStorePath, String password, String caPath, List<InterfaceAddress> networks,
			List<?> extraNames) throws Exception
	{
		// Only a missing file triggers CA creation, so an existing CA is reused and later server
		// certificates share its issuer.
		if (!new File(caPath).isFile()) generateRootCa(caPath);
		KeyStore ca = load("PKCS12", caPath, CA_PASSWORD.toCharArray());
		// The CA store and its key are both opened with CA_PASSWORD.
		PrivateKey caKey = (PrivateKey) ca.getKey(CA_ALIAS, CA_PASSWORD.toCharArray());
		X509Certificate caCert = (X509Certificate) ca.getCertificate(CA_ALIAS);

		GeneralNames names = new GeneralNames();
		names.add(new GeneralName(new DNSName("localhost")));
		// If the local host name can't be resolved, getLocalHost throws and the whole call fails.
		names.add(new GeneralName(new DNSName(InetAddress.getLocalHost().getHostName())));
		names.add(new GeneralName(new IPAddressName("127.0.0.1")));
		if (networks != null)
			for (InterfaceAddress a : networks)
				names.add(new GeneralName(new IPAddressName(a.getAddress().getHostAddress())));
		if (extraNames != null)
			for (Object n : extraNames)
				names.add(new GeneralName((GeneralNameInterface) n));
		CertificateExtensions ext = new CertificateExtensions();
		ext.set(SubjectAlternativeNameExtension.NAME, new SubjectAlternativeNameExtension(names));

		KeyPair pair = newKeyPair();
		// The issuer is rebuilt from the CA certificate's subject, so the server certificate links
		// to it in the chain. The certificate is valid for 825 days.
		X509Certificate cert = sign(new X500Name("CN=" + InetAddress.getLocalHost().getHostName() + ", O=SimpleClicks Agent"),
				pair, new X500Name(caCert.getSubjectX500Principal().getName()), caKey, 825, ext);
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		// The chain is the server certificate first, then the CA certificate. The key entry uses
		// the same password as the store.
		ks.setKeyEntry(CERT_ALIAS, pair.getPrivate(), password.toCharArray(), new Certificate[] { cert, caCert });
		store(ks, keyStorePath, password.toCharArray());
	}

	private static void generateRootCa(String caPath) throws Exception
	{
		KeyPair pair = newKeyPair();
		X500Name name = new X500Name("CN=SimpleClicks Agent Root CA, O=SimpleClicks Agent");
		CertificateExtensions ext = new CertificateExtensions();
		// Marks the extension critical with the CA flag set and path length 0, so this CA can sign
		// end certificates but not intermediate CAs.
		ext.set(BasicConstraintsExtension.NAME, new BasicConstraintsExtension(true, true, 0));
		// Self-signed: subject and issuer are the same name and the CA's own key signs it, for
		// 3650 days.
		X509Certificate cert = sign(name, pair, name, pair.getPrivate(), 3650, ext);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry(CA_ALIAS, pair.getPrivate(), CA_PASSWORD.toCharArray(), new Certificate[] { cert });
		store(ks, caPath, CA_PASSWORD.toCharArray());
		// the CA certificate beside it for browsers to import: DER (agentCA.cer) and PKCS#7 (agentCA.p7b)
		String base = caPath.replaceFirst("\\.p12$", "");
		Files.write(Paths.get(base + ".cer"), cert.getEncoded());
		Files.write(Paths.get(base + ".p7b"), CertificateFactory.getInstance("X.509").generateCertPath(List.of(cert)).getEncoded("PKCS7"));
	}

	/** @return the CA certificate stored under alias in the PKCS12 file */
	public static X509Certificate loadRootCa(String alias, char[] password, String caPath) throws Exception
	{
		return (X509Certificate) load("PKCS12", caPath, password).getCertificate(alias);
	}

	/** copies the first key of a PKCS12 file into the server key store, replacing the server certificate */
	public static void importPKCS12File(String keyStorePath, String password, String p12Path, String p12Password) throws Exception
	{
		KeyStore p12 = load("PKCS12", p12Path, p12Password.toCharArray());
		for (Enumeration<String> e = p12.aliases(); e.hasMoreElements();)
		{
			String alias = e.nextElement();
			// Certificate-only entries are skipped. The first key entry in enumeration order is
			// written, and the method returns.
			if (!p12.isKeyEntry(alias)) continue;
			// The key is read with the file's store password.
			Key key = p12.getKey(alias, p12Password.toCharArray());
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(null, null);
			ks.setKeyEntry(CERT_ALIAS, key, password.toCharArray(), p12.getCertificateChain(alias));
			store(ks, keyStorePath, password.toCharArray());
			return;
		}
		// Reached only when no alias holds a key, and the server key store is then left unchanged.
		throw new Exception("No key found in " + p12Path);
	}

	private static KeyPair newKeyPair() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	private static X509Certificate sign(X500Name subject, KeyPair pair, X500Name issuer, PrivateKey issuerKey, int days,
			CertificateExtensions ext) throws Exception
	{
		// The start is back-dated one day, so the certificate is already valid on machines whose
		// clock lags by less than a day.
		Date from = new Date(System.currentTimeMillis() - DAY);
		X509CertInfo info = new X509CertInfo();
		info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
		// A BigInteger built from 64 random bits is never negative.
		info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(new BigInteger(64, new SecureRandom())));
		info.set(X509CertInfo.SUBJECT, subject);
		info.set(X509CertInfo.ISSUER, issuer);
		// DAY is a long, so the product stays in long arithmetic: 3650 days is 315,360,000,000 ms,
		// which is far beyond the int range.
		info.set(X509CertInfo.VALIDITY, new CertificateValidity(from, new Date(from.getTime() + days * DAY)));
		info.set(X509CertInfo.KEY, new CertificateX509Key(pair.getPublic()));
		info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get(SIG_ALG)));
		info.set(X509CertInfo.EXTENSIONS, ext);
		X509CertImpl cert = new X509CertImpl(info);
		cert.sign(issuerKey, SIG_ALG);
		return cert;
	}

	private static KeyStore load(String type, String path, char[] password) throws Exception
	{
		KeyStore ks = KeyStore.getInstance(type);
		// The stream closes even when loading fails, for example on a wrong password.
		try (InputStream in = new FileInputStream(path))
		{
			ks.load(in, password);
		}
		return ks;
	}

	private static void store(KeyStore ks, String path, char[] password) throws Exception
	{
		// getAbsoluteFile gives a bare file name a parent directory, so getParentFile isn't null
		// here.
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(path))
		{
			ks.store(out, password);
		}
	}
}
