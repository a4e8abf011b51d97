/*
 * Checks and decodes license blobs for the self-purchase flow. The raw bytes are verified with DSA
 * against an embedded Base64 public key, and the same bytes are parsed as XML into a License
 * through its nested handler. Both methods log every failure and return false or null instead, so
 * callers only need to test the result.
 */
package net.peltarel.android.license.sdk;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

final class LicenseTool {
	
	/**
	 * Every exception from building the key or running the verifier is logged and gives false, so
	 * only a signature that fully verifies returns true.
	 */
	static boolean verifyLicenseSignature(final byte[] signature, final byte[] data) {
		boolean z;
		
		try {
			final Signature signetcheck = Signature.getInstance("DSA");
			signetcheck.initVerify(getPublicKey());
			signetcheck.update(data);
			z = signetcheck.verify(signature);
		} catch (final NoSuchAlgorithmException e) {
			z = false;
			Logger.loge("verifyLicenseSignature", e);
		} catch (final InvalidKeyException e) {
			z = false;
			Logger.loge("verifyLicenseSignature", e);
		} catch (final SignatureException e) {
			z = false;
			Logger.loge("verifyLicenseSignature", e);
		} catch (final Exception e) {
			z = false;
			Logger.loge("verifyLicenseSignature", e);
		}

		return z;
	}
	
	private static PublicKey getPublicKey() {
		// The key is decoded and rebuilt on every call; X509EncodedKeySpec expects the standard
		// X.509 public-key encoding.
		final byte[] keyBytes = Base64Coder.decode("MIIBtzCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYQAAoGAGTbwDdEu9Q10GecHCWCRyreJTvzBhF6W/RzWKG6OeRE/6Wg0apd1PDN58vNtF69n7XK2G7wTbE3w68d6xhck5h9hDkJ1gKk5kkx+8fCLZZmBfXUgo1oz8M3iYYCbAkieG4MUIxSZehFrjNljljdHrXBMdOJCgPDUzOocHy/IGgc=".toCharArray());

		final X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);

		try {
			final KeyFactory factory = KeyFactory.getInstance("DSA");
			return factory.generatePublic(spec);
		} catch (final InvalidKeySpecException e) {
			Logger.loge("getPublicKey", e);
		} catch (final NoSuchAlgorithmException e) {
			Logger.loge("getPublicKey", e);
		} 
		
		// Reached only when the key bytes or the DSA algorithm are rejected.
		return null;
	}
	
	/**
	 * Returns null if parsing throws anything or the document has no license element.
	 */
	static License parseLicense(final byte[] data) { // 將XML轉回到java instance

		License license = null;

		final SAXParserFactory factory = SAXParserFactory.newInstance();

		// 不解析外部實體
		try {
			// Turning off external entities stops the parser from loading outside content; a
			// parser that rejects these features is still used.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (final Exception e) {
			// parser does not support these features
		}

		try {
			final SAXParser parser = factory.newSAXParser(); // 使用parser
			final InputStream byteArrayInputStream = new ByteArrayInputStream(data);

			final License.LicneseHandler handler = new License.LicneseHandler();
			parser.parse(byteArrayInputStream, handler); // 開始parser

			// Null if the document never opened a license element.
			license = handler.getLicense(); // 取得License

		} catch (final Throwable e) {
			Logger.loge("LicenseTool.parseLicense()", e);
		}

		return license;
	}
	
}
