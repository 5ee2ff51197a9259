/*
 * Public-field holder for the saved cards reply; each CardDetails holds a card's id, its first and
 * last four digits, its type and its formatted number.
 */
package com.calrador.android.model;

/**
 * Saved cards reply: {"responseCode":"100","responseDescription":"...","cards":[{...}]}.
 * Code "100" is success.
 */
public class SavedCardResponse {

	public String responseCode;
	public String responseDescription;
	public CardDetails[] cards;

	public static class CardDetails {
		public String cardId, first4, last4, cardType, formattedCardNum;
	}
}
