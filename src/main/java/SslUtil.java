/*
 * Builds a TLS socket factory for mutual authentication from three PEM files. The CA certificate
 * goes into an in-memory trust store, and the client certificate with its decrypted private key
 * goes into an in-memory key store. Both stores then initialise one SSLContext, whose factory is
 * returned.
 */
import java.io.FileReader;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

public class SslUtil {
	/**
	 * Builds a socket factory that trusts the CA certificate and presents the client certificate
	 * and its private key, read from PEM files; the key is decrypted with password.
	 */
	public static SSLSocketFactory getSocketFactory(String caCrtFile, String crtFile, String keyFile, String password) throws Exception
	{
		// Try-with-resources closes all three parsers and their readers, whether building succeeds
		// or throws; a missing file fails here with an exception.
		try (PEMParser caPem = new PEMParser(new FileReader(caCrtFile));
			PEMParser crtPem = new PEMParser(new FileReader(crtFile));
			PEMParser keyPem = new PEMParser(new FileReader(keyFile)))
		{
			JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
			// Only the first PEM object of each file is read, and the casts assume it has the
			// expected type; otherwise a ClassCastException escapes.
			X509Certificate caCert = converter.getCertificate((X509CertificateHolder) caPem.readObject());
			X509Certificate cert = converter.getCertificate((X509CertificateHolder) crtPem.readObject());
			// The key file must hold an encrypted key pair, and a wrong password makes decryption
			// throw, so no factory is built.
			PEMEncryptedKeyPair encryptedKey = (PEMEncryptedKeyPair) keyPem.readObject();
			KeyPair key = new JcaPEMKeyConverter().getKeyPair(encryptedKey.decryptKeyPair(
					new JcePEMDecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(password.toCharArray())));

			KeyStore caKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading from a null stream creates an empty keystore; without this load, adding
			// entries throws KeyStoreException.
			caKeyStore.load(null, null);
			caKeyStore.setCertificateEntry("ca-certificate", caCert);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(caKeyStore);

			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			// The same password protects the key entry and is handed to kmf.init, which needs it
			// to recover the key.
			keyStore.setKeyEntry("private-key", key.getPrivate(), password.toCharArray(), new Certificate[]{cert});
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password.toCharArray());

			SSLContext context = SSLContext.getInstance("TLS");
			// A null SecureRandom lets the provider use its default source of randomness.
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			return context.getSocketFactory();
		}
	}
}
