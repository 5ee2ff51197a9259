package com.calrador.android;

import android.util.Base64;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import javax.crypto.Cipher;

public class CardUtils {

	/**
	 * Card type key (Constants.CARD_TYPE_*) from the number's leading digits; "" when no type
	 * matches, never null.
	 */
	public static String detectType(String number) {
		String n = number == null ? "" : number.replaceAll("\\D", "");
		if (n.matches("^4.*")) {
			return Constants.CARD_TYPE_VISA;
		} else if (n.matches("^(5[1-5]|2(2[2-9]|[3-6]|7[01]|720)).*")) {
			return Constants.CARD_TYPE_MC;
		} else if (n.matches("^3[47].*")) {
			return Constants.CARD_TYPE_AMEX;
		} else if (n.matches("^3(0[0-5]|[68]).*")) {
			return Constants.CARD_TYPE_DINERS;
		} else if (n.matches("^6(011|5|4[4-9]).*")) {
			return Constants.CARD_TYPE_DISCOVER;
		} else if (n.matches("^(5[06-9]|6).*")) {
			return Constants.CARD_TYPE_MAESTRO;
		}
		return "";
	}

	/**
	 * Luhn check over the digits of the number.
	 */
	public static boolean validateCardNumber(String number) {
		if (number == null || !number.matches("\\d+")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int digit = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}
			sum += digit;
		}
		return sum % 10 == 0;
	}

	/**
	 * Encrypts a card field with the gateway's public key (base64 X.509, from its key script) as
	 * RSA/ECB/PKCS1Padding; lowercase hex, so it can go unencoded into a query or post. Null
	 * stays null.
	 */
	public static String encryptField(String value, String key) {
		if (value == null) {
			return null;
		}
		try {
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			StringBuilder hex = new StringBuilder();
			for (byte b : cipher.doFinal(value.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException("Card field could not be encrypted", e);
		}
	}

	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * First IPv4 address of a network interface that is up and not loopback, or null when there
	 * is none.
	 */
	public static String getLocalIpAddress() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!networkInterface.isUp() || networkInterface.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
