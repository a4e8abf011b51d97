/*
 * Holds the terms of one signed license document and decides whether they apply to the running
 * app. A nested SAX handler fills a License from XML. Top-level elements set the package id,
 * identifiers, version, price type, validity window and time zone, while each appSelfPurchase
 * element adds one entry with its own purchase id, verify flags, expiry and time zone. isValid
 * tests the whole license; isAppSelfPurchaseValid accepts when any single entry matches the
 * purchase id under its own flags. Dates are stored as yyyy-MM-dd strings and compared lexically
 * with today formatted the same way.
 */
package net.peltarel.android.license.sdk;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class License {
	
	/**
	 * Must equal the app's versionCode exactly wherever it is checked.
	 */
	private int version; // 版本號
	
	/**
	 * Stays 0 when absent; -1 when the element's text is not an integer.
	 */
	private int priceType; // 付款方式
	
	/**
	 * Empty-string defaults mean the equals calls below never run on null.
	 */
	private String appPackageId = "";
	private String userId = "";
	private String IMEI = "";
	private String ICCID = "";

	/**
	 * Normalized yyyy-MM-dd text, or null when the element is absent or unparseable; null means no
	 * bound on that side.
	 */
	private String durationEnd;
	private String durationStart;
		
	/**
	 * licensedByIMSI gates the comparison against the ICCID field, which is filled from the IMSI
	 * element.
	 */
	private boolean licensedByIMEI;
	private boolean licensedByIMSI;
	private boolean licensedByUser;

	/**
	 * One entry per appSelfPurchase element, in document order.
	 */
	private ArrayList<AppSelfPurchaseLicense> aspLicenses = new ArrayList<License.AppSelfPurchaseLicense>();
	/**
	 * When null, the date checks in isValid use a fixed default zone.
	 */
	private TimeZone timezone;
	
	/**
	 * All flags default to false, so any check the document does not switch on is skipped.
	 */
	private static class AppSelfPurchaseLicense {
		private String identity = "";
		
		private boolean verifyByIMEI;
		private boolean verifyByICCID;
		private boolean verifyByUserId;
		private boolean verifyByExp;
		private boolean verifyByVersion;
		
		/**
		 * Null exp or timezone with verifyByExp set is treated as no expiry.
		 */
		private String exp;
		private TimeZone timezone;
	}
	
	/**
	 * Private, so instances come only from the nested handler.
	 */
	private License() {
	}
	
	int getPriceType() {
		return priceType;
	}

	/**
	 * Checks package, version, date window, then each identifier its flag demands. Null IMEI or
	 * ICCID becomes "0". Stored values are trimmed but arguments are not, so a stored " u1 "
	 * matches "u1" while an argument " u1" does not.
	 */
	boolean isValid(final String packageId, final String userId, String IMEI, String ICCID, final int versionCode) {
		
		if (IMEI == null) IMEI = "0";
		
		if (ICCID == null) ICCID = "0";
		
		// 檢查Package名
		if(this.appPackageId.equals(packageId) == false)
			return false;	
		
		// 檢查版本號
		if(this.version != versionCode)
			return false;
		
		// 檢查日期是否到期
		if(verifyStartDate() == false || verifyEndDate() == false)
			return false;		
		
		// 檢查是否為同一個User
		if(this.licensedByUser) {
			if(this.userId.trim().equals(userId) == false)
				return false;		
		}
		
		// 檢查是否為同一個IMEI
		if(this.licensedByIMEI) {
			if(this.IMEI.trim().equals(IMEI) == false)
				return false;		
		}
		
		// 檢查是否為同一個IMSI
		if(this.licensedByIMSI) {
			if(this.ICCID.trim().equals(ICCID) == false)
				return false;	
		}	
		
		return true;
	}	
	
	/**
	 * Returns true at the first entry that passes every enabled check. The package test reads the
	 * license, not the entry, so a package mismatch skips every entry. Unlike isValid, stored
	 * values here are not trimmed.
	 */
	boolean isAppSelfPurchaseValid(final String packageId, final String userId, String IMEI, String ICCID, final int versionCode, final String purchaseId) {
		
		final int size = aspLicenses.size();

		for (int i = 0; i < size; i++) {
			final AppSelfPurchaseLicense aspl = aspLicenses.get(i);

			// Reassigning inside the loop only has an effect on the first pass.
			if (IMEI == null) IMEI = "0";			
			if (ICCID == null) ICCID = "0";
			
			// 檢查Package名
			if (!this.appPackageId.equals(packageId)) {
				continue;
			}
			
			// 檢查id
			if (!aspl.identity.equals(purchaseId)) {
				continue;
			}
			
			// 檢查是否為同一個User
			if (aspl.verifyByUserId) {
				if (!this.userId.equals(userId)) {
					continue;
				}
			}
			
			// 檢查是否為同一個IMEI
			if (aspl.verifyByIMEI) {
				if (!this.IMEI.equals(IMEI)) {
					continue;
				}
			}
			
			// 檢查是否為同一個IMSI
			if (aspl.verifyByICCID) {
				if (!this.ICCID.equals(ICCID)) {
					continue;
				}
			}
			
			if (aspl.verifyByVersion) {
				// 檢查版本號
				if (this.version != versionCode) {
					continue;
				}
			}
			
			// 檢查日期是否到期
			if (aspl.verifyByExp) {
				// 沒有到期日或時區時視為有效
				if (aspl.exp == null || aspl.timezone == null) {
					// Expiry is the last check, so returning here means every earlier check
					// already passed.
					return true;
				}
				
				final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				dateFormat.setTimeZone(aspl.timezone);
				
				final String dateString = dateFormat.format(new Date());
				
				// Expiry is inclusive: an exp equal to today's string passes, while one a day
				// earlier sorts lower and skips the entry.
				if(aspl.exp.compareTo(dateString) < 0) {
					continue;
				}
			}
			
			return true;
		}

		return false;
	}

	/**
	 * The start is inclusive: it fails only when durationStart sorts after today's date in the
	 * chosen zone.
	 */
	private boolean verifyStartDate(){
		if(this.durationStart != null){
			final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						
			TimeZone tz = timezone;
			if (tz == null) {
				tz = TimeZone.getTimeZone("Asia/Taipei");
			}
			dateFormat.setTimeZone(tz);
			
			final String dateString = dateFormat.format(new Date());
			
			// Lexical comparison is valid because both strings use the same zero-padded yyyy-MM-dd
			// form.
			if(this.durationStart.compareTo(dateString) > 0)
				return false;
		}
		
		return true;
	}
	
	private boolean verifyEndDate(){
		if(this.durationEnd != null){
			final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						
			TimeZone tz = timezone;
			if (tz == null) {
				tz = TimeZone.getTimeZone("Asia/Taipei");
			}
			dateFormat.setTimeZone(tz);
				
			final String dateString = dateFormat.format(new Date());
			
			// The end date is inclusive, mirroring verifyStartDate.
			if(this.durationEnd.compareTo(dateString) < 0)
				return false;
		}
		
		return true;
	}	
	
	/**
	 * Callbacks must arrive in SAX order: startDocument creates the text buffer, characters fills
	 * it, and endElement consumes and clears it.
	 */
	static class LicneseHandler extends DefaultHandler {
		private StringBuilder builder;
		
		private License license;
		private AppSelfPurchaseLicense aspLicense;
		
		public License getLicense() {
			return license;
		}
		
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			// The parser may split one element's text across several calls, so chunks are
			// appended.
			builder.append(ch, start, length);
		}
		
		public void endElement(String uri, String localName, String name) throws SAXException {
			// Clearing here means each element sees only text gathered since the previous end tag.
			final String builderString = builder.toString().trim();
			builder.setLength(0);
			
			// When the qualified name is empty, the local name is used instead.
			if ((name == null) || (name.trim().length() == 0)) {
				name = localName;
			}

			// Elements before a license start, and elements with empty text, leave the defaults
			// untouched.
			if (license == null || name == null || builderString == null || builderString.length() == 0) {
				return;
			}

			// Top-level names match case-insensitively, while tz and the entry fields below must
			// match case exactly.
			if (name.equalsIgnoreCase("appPackageId")) { // 判斷Element的tagName是否為"appPackageId"
				license.appPackageId = builderString;
			} else if (name.equalsIgnoreCase("durationEnd")) {
				// Parsing then reformatting zero-pads the value so it compares correctly as a
				// string; SimpleDateFormat is lenient by default, so out-of-range days roll into
				// later dates.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				try {
					final Date data = dateFormat.parse(builderString);
					license.durationEnd = dateFormat.format(data);
				} catch (final Exception e) {
					Logger.loge("License's durationEnd: " + builderString, e);
				}
			} else if (name.equalsIgnoreCase("durationStart")) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				try {
					final Date data = dateFormat.parse(builderString);
					license.durationStart = dateFormat.format(data);
				} catch (final Exception e) {
					Logger.loge("License's parse durationStart: " + builderString, e);
				}
			} else if (name.equalsIgnoreCase("IMEI")) {
				license.IMEI = builderString;
			} else if (name.equalsIgnoreCase("IMSI")) {
				license.ICCID = builderString;
			} else if (name.equalsIgnoreCase("userId")) {
				license.userId = builderString;
			} else if(name.equalsIgnoreCase("licensedByIMEI")){
				// Only the exact text "true" sets these flags; the entry flags below require "1"
				// instead.
				if(builderString.equals("true")) {
					license.licensedByIMEI = true;
				}
			} else if(name.equalsIgnoreCase("licensedByIMSI")) {
				if(builderString.equals("true")) {
					license.licensedByIMSI = true;
				}				
			} else if(name.equalsIgnoreCase("licensedByUser")) {
				if(builderString.equals("true")) {
					license.licensedByUser = true;
				}				
			} else if(name.equalsIgnoreCase("version")) {
				try {
					license.version = Integer.parseInt(builderString);
				} catch (final Exception e) {
					Logger.loge("License's parse version: " + builderString, e);
				}
			} else if (name.equalsIgnoreCase("priceType")) {
				// Any non-integer text stores -1.
				int i = -1;
				try {
					i = new Integer(builderString);
				} catch (final Exception e) {
					// ignore
				}
				license.priceType = i;
			} else if (name.equals("tz")) {
				try {
					// TimeZone.getTimeZone returns GMT for an unknown ID rather than throwing.
					license.timezone = TimeZone.getTimeZone(builderString);
				} catch (final Exception e) {
					Logger.loge("License's parse tz: " + builderString, e);
				}				
			} else if (name.equals("identify")) {
				// Entry fields go to the most recently started appSelfPurchase, so one must
				// already be open.
				aspLicense.identity = builderString;
			} else if (name.equals("verifyByIMEI") && "1".equals(builderString)) {
				aspLicense.verifyByIMEI = true;
			} else if (name.equals("verifyByICCID") && "1".equals(builderString)) {
				aspLicense.verifyByICCID = true;
			} else if (name.equals("verifyByUserId") && "1".equals(builderString)) {
				aspLicense.verifyByUserId = true;
			} else if (name.equals("verifyByExp") && "1".equals(builderString)) {
				aspLicense.verifyByExp = true;
			} else if (name.equals("verifyByVersion") && "1".equals(builderString)) {
				aspLicense.verifyByVersion = true;
			} else if (name.equals("exp")) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				try {
					final Date data = dateFormat.parse(builderString);
					aspLicense.exp = dateFormat.format(data);
				} catch (final Exception e) {
					Logger.loge("License's parse durationStart: " + builderString, e);
				}
			} else if (name.equals("timezone")) {
				try {
					aspLicense.timezone = TimeZone.getTimeZone(builderString);
				} catch (final Exception e) {
					Logger.loge("License's parse timezone: " + builderString, e);
				}					
			}
		}
		
		/**
		 * A fresh buffer per document keeps leftover text from an earlier parse out of this one.
		 */
		public void startDocument() throws SAXException { // 一開始XML文件處理時要做的事...
			super.startDocument();
			builder = new StringBuilder();
		}
		
	    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException { // 開始讀取Element
			super.startElement(uri, localName, name, attributes);

			if ((name == null) || (name.trim().length() == 0)) {
				name = localName;
			}
			
			if (name == null) {
				return;
			}
			
			// A second license element replaces the first, and each appSelfPurchase attaches to
			// whichever license is current, so a license must already be started.
			if(name.equalsIgnoreCase("license")) {
				license = new License(); // new 一個instance
			} else if (name.equalsIgnoreCase("appSelfPurchase")) {
				aspLicense = new AppSelfPurchaseLicense();
				license.aspLicenses.add(aspLicense);
			}
		}
	}
}
