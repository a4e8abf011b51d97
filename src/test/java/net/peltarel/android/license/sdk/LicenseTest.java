/*
 * Checks License parsing, signature verification and the validity rules against hand-built license
 * XML. parse wraps a body in a license element and hands its UTF-8 bytes to
 * LicenseTool.parseLicense. DEVICE holds the package, version 3 and the u1, imei1, iccid1 identity
 * that every passing case matches, with the ICCID given in the IMSI element.
 */
package net.peltarel.android.license.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

	private static final String PKG = "com.example.app";
	private static final String DEVICE = "<appPackageId>" + PKG + "</appPackageId><version>3</version>"
			+ "<userId>u1</userId><IMEI>imei1</IMEI><IMSI>iccid1</IMSI>";

	private static License parse(String body) {
		return LicenseTool.parseLicense(("<license>" + body + "</license>").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void licenceSignedByAnotherKeyIsRefused() throws Exception {
		// A freshly made DSA key signs the data, so the signature is well formed but cannot match
		// the key the tool verifies against.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		byte[] data = ("<license>" + DEVICE + "</license>").getBytes(StandardCharsets.UTF_8);
		Signature signer = Signature.getInstance("SHA1withDSA");
		signer.initSign(pair.getPrivate());
		signer.update(data);

		assertFalse(LicenseTool.verifyLicenseSignature(signer.sign(), data));
		// the embedded key decoded and verified without error: only the signature was wrong
		assertTrue(ShadowLog.getLogsForTag("LicenseSDK").isEmpty());
	}

	@Test
	public void isValidAppliesPackageVersionDateAndDeviceRules() {
		// bound adds the three licensedBy flags, tying the license to the user, the IMEI and the
		// IMSI.
		String bound = DEVICE + "<licensedByUser>true</licensedByUser><licensedByIMEI>true</licensedByIMEI>"
				+ "<licensedByIMSI>true</licensedByIMSI>";
		License license = parse(bound + "<durationStart>2000-1-1</durationStart><durationEnd>2999-12-31</durationEnd>");

		// Each false case changes one argument of the passing call: package, version, user, IMEI
		// or ICCID.
		assertTrue(license.isValid(PKG, "u1", "imei1", "iccid1", 3));
		assertFalse(license.isValid("com.example.other", "u1", "imei1", "iccid1", 3));
		assertFalse(license.isValid(PKG, "u1", "imei1", "iccid1", 4));
		assertFalse(license.isValid(PKG, "u2", "imei1", "iccid1", 3));
		assertFalse(license.isValid(PKG, "u1", "imei2", "iccid1", 3));
		assertFalse(license.isValid(PKG, "u1", "imei1", "iccid2", 3));
		// A period that ended in 2000, or one that starts in 2999, fails even with every identity
		// matching.
		assertFalse(parse(bound + "<durationEnd>2000-01-01</durationEnd>").isValid(PKG, "u1", "imei1", "iccid1", 3));
		assertFalse(parse(bound + "<durationStart>2999-01-01</durationStart>").isValid(PKG, "u1", "imei1", "iccid1", 3));
		// without the licensedBy flags the device does not matter
		assertTrue(parse(DEVICE).isValid(PKG, "u2", null, null, 3));
	}

	@Test
	public void isAppSelfPurchaseValidAppliesEachEntrysRules() {
		// Two entries: old has an expiry long past, while p1 checks user, IMEI, ICCID, version and
		// an expiry far ahead, both expiries in UTC.
		License license = parse(DEVICE
				+ "<appSelfPurchase><identify>old</identify><verifyByExp>1</verifyByExp><exp>2000-01-01</exp>"
				+ "<timezone>UTC</timezone></appSelfPurchase>"
				+ "<appSelfPurchase><identify>p1</identify><verifyByUserId>1</verifyByUserId><verifyByIMEI>1</verifyByIMEI>"
				+ "<verifyByICCID>1</verifyByICCID><verifyByVersion>1</verifyByVersion><verifyByExp>1</verifyByExp>"
				+ "<exp>2999-01-01</exp><timezone>UTC</timezone></appSelfPurchase>");

		assertTrue(license.isAppSelfPurchaseValid(PKG, "u1", "imei1", "iccid1", 3, "p1"));
		assertFalse(license.isAppSelfPurchaseValid("com.example.other", "u1", "imei1", "iccid1", 3, "p1"));
		// p2 has no entry, so it fails even though everything else matches p1.
		assertFalse(license.isAppSelfPurchaseValid(PKG, "u1", "imei1", "iccid1", 3, "p2"));
		assertFalse(license.isAppSelfPurchaseValid(PKG, "u2", "imei1", "iccid1", 3, "p1"));
		assertFalse(license.isAppSelfPurchaseValid(PKG, "u1", "imei2", "iccid1", 3, "p1"));
		assertFalse(license.isAppSelfPurchaseValid(PKG, "u1", "imei1", "iccid2", 3, "p1"));
		assertFalse(license.isAppSelfPurchaseValid(PKG, "u1", "imei1", "iccid1", 4, "p1"));
		// old has an entry, but its expiry has passed.
		assertFalse(license.isAppSelfPurchaseValid(PKG, "u1", "imei1", "iccid1", 3, "old"));
	}
}
