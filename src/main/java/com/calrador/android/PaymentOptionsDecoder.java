package com.calrador.android;

import com.calrador.android.model.PaymentsMappingAPIResponse.PaymentsMapping;

/**
 * Reads the payment mapping's entries, "name|bank code|gateway post url". Positions are counted
 * from 1, as the payment screens pass them.
 */
public class PaymentOptionsDecoder {

	private static String field(String[] mappings, int position, int index) {
		if (mappings == null || position < 1 || position > mappings.length) {
			return null;
		}
		return mappings[position - 1].split("\\|")[index];
	}

	public static String[] getNames(String[] mappings) {
		if (mappings == null) {
			return new String[0];
		}
		String[] names = new String[mappings.length];
		for (int i = 0; i < mappings.length; i++) {
			names[i] = field(mappings, i + 1, 0);
		}
		return names;
	}

	/**
	 * "NULL", meaning nothing is sent, for a position without an entry.
	 */
	public static String getBankCodeForPaymentOption(String[] mappings, int position) {
		String code = field(mappings, position, 1);
		return code == null ? "NULL" : code;
	}

	public static String getPGUrlForPaymentOption(String[] mappings, int position) {
		return field(mappings, position, 2);
	}

	/**
	 * Zero-based list index of the entry with this bank code, or -1.
	 */
	public static int getBankPositionForBankId(String[] mappings, String bankId) {
		for (int i = 0; mappings != null && i < mappings.length; i++) {
			if (field(mappings, i + 1, 1).equals(bankId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The gateway merchant id of the cached mapping's first "max amount|id" entry whose maximum
	 * covers the amount; the last entry above all maximums, the first for an amount that is not
	 * a number.
	 */
	public static String getZaakpayMerchantIdForAmount(String amount) {
		PaymentsMapping mapping = MyApp.getPaymentMapping();
		if (mapping == null || mapping.getMerchantIds() == null || mapping.getMerchantIds().length == 0) {
			return null;
		}
		String[] merchantIds = mapping.getMerchantIds();
		double value;
		try {
			value = Double.parseDouble(amount);
		} catch (Exception e) {
			value = 0;
		}
		for (String entry : merchantIds) {
			String[] parts = entry.split("\\|");
			if (value <= Double.parseDouble(parts[0])) {
				return parts[1];
			}
		}
		return merchantIds[merchantIds.length - 1].split("\\|")[1];
	}
}
