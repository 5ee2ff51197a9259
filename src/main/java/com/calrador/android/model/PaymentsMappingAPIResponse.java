package com.calrador.android.model;

/**
 * Reply of bankMapping.do: {"status":"SUCCESS","data":[{...}]}. Each mapping entry reads
 * "name|bank code|gateway post url"; each merchant id entry reads "max amount|merchant id".
 */
public class PaymentsMappingAPIResponse {

	private String status;
	private PaymentsMapping[] data;

	public boolean isFailure() {
		return !"SUCCESS".equalsIgnoreCase(status) || data == null || data.length == 0;
	}

	public PaymentsMapping[] getData() {
		return data;
	}

	public static class PaymentsMapping {
		private String[] creditCardMappings, debitCardMappings, netBankingMappings, merchantIds;

		public String[] getCreditCardMappings() {
			return creditCardMappings;
		}

		public String[] getDebitCardMappings() {
			return debitCardMappings;
		}

		public String[] getNetBankingMappings() {
			return netBankingMappings;
		}

		public String[] getMerchantIds() {
			return merchantIds;
		}
	}
}
