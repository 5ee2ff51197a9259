// Stand-in for the payment gateway host the SDK names (its key script, addCard and payment page) and
// for the partner bank page that the mapping's "<partner>:<bank>" codes post to, not the real
// services: checks checksums, decrypts and checks cards, keeps the card vault, and sends the outcome
// to the payment's return url.
package stubs;

import static stubs.StubServers.data;
import static stubs.StubServers.obj;

import com.sun.net.httpserver.HttpExchange;
import stubs.StubServers.Card;
import stubs.StubServers.GatewayMerchant;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

final class Gateway {

    static boolean handle(HttpExchange ex, String path, String body) throws Exception {
        String[] pages = StubServers.pages();
        if (path.endsWith(".js")) {
            String key = Base64.getEncoder().encodeToString(StubServers.keys.getPublic().getEncoded());
            StubServers.reply(ex, 200, "application/javascript", "var key = '" + key + "';\n");
        } else if (path.equals("/addCard")) {
            StubServers.json(ex, addCard(StubServers.query(ex)));
        } else if (path.equals(URI.create(pages[0]).getPath())) {
            pay(ex, StubServers.pairs(body, false));
        } else if (path.equals(URI.create(pages[1]).getPath())) {
            partnerPay(ex, StubServers.pairs(body, false));
        } else {
            return false;
        }
        return true;
    }

    private static Map<String, Object> addCard(Map<String, String> q) {
        String pan = decrypt(q.get("encrypted_pan")), month = decrypt(q.get("encrypted_expiry_month"));
        String year = decrypt(q.get("encrypted_expiry_year")), cvv = decrypt(q.get("encryptedcvv"));
        String error = merchant(q.get("merchantIdentifier")) == null ? "Unknown merchant"
                : pan == null || month == null || year == null || cvv == null ? "Card details could not be read"
                : !year.matches("\\d{2}") ? "Invalid expiry year"
                : cardError(pan, month, year, cvv, false);
        if (error != null) {
            return obj("responseCode", "180", "responseDescription", error);
        }
        Card card = store(q.get("buyerEmail"), pan, month, year, q.get("nameoncard"));
        return obj("responseCode", "100", "responseDescription", "Card added successfully", "cards", List.of(view(card)));
    }

    /** The gateway's payment page: form values raw, returnUrl url-encoded. */
    private static void pay(HttpExchange ex, Map<String, String> f) throws Exception {
        String returnUrl = StubServers.decode(f.get("returnUrl"));
        f.put("returnUrl", returnUrl);
        data.lastPost = f;
        if (returnUrl == null) {
            StubServers.reply(ex, 400, "text/plain", "No returnUrl");
            return;
        }
        GatewayMerchant g = merchant(f.get("merchantIdentifier"));
        String amount = String.valueOf(f.get("amount"));
        long paise = amount.matches("\\d{1,15}") ? Long.parseLong(amount) : 0;
        String[] outcome = g == null ? result("101", "Unknown merchant identifier")
                : paise <= 0 || paise > g.maxAmount.movePointRight(2).longValue() ? result("101", "Invalid amount")
                : !checksum(g, f.get("orderId"), paise, f.get("currency")).equals(f.get("checksum")) ? result("101", "Checksum mismatch")
                : "3".equals(f.get("txnType")) ? bank("netbanking", f.get("bankid"))
                : card(f);
        StubServers.redirect(ex, returnUrl, obj("orderId", f.get("orderId"), "responseCode", outcome[0],
                "responseDescription", outcome[1], "amount", f.get("amount")));
    }

    private static String[] card(Map<String, String> f) {
        String cvv = f.get("encryptedcvv") == null ? "" : decrypt(f.get("encryptedcvv"));
        String cardId = f.get("cardId");
        Card saved = null;
        for (Card c : vault(f.get("buyerEmail"))) {
            saved = c.cardId.equals(cardId) ? c : saved;
        }
        if (cardId != null && saved == null) {
            return result("180", "Saved card not found");
        }
        String pan = saved != null ? saved.pan : decrypt(f.get("encrypted_pan"));
        String month = saved != null ? saved.month : decrypt(f.get("encrypted_expiry_month"));
        String year = saved != null ? saved.year : decrypt(f.get("encrypted_expiry_year"));
        if (pan == null || month == null || year == null || cvv == null) {
            return result("180", "Card details could not be read");
        }
        String error = cardError(pan, month, year, cvv, saved != null);
        if (error != null) {
            return result("180", error);
        } else if (data.declinedCards.contains(pan)) {
            return result("181", "Card declined by the issuing bank");
        }
        if (saved == null && "true".equals(f.get("saveCard"))) {
            store(f.get("buyerEmail"), pan, month, year, f.get("nameoncard"));
        }
        return result("100", "Transaction successful");
    }

    /** The partner bank's page: form values raw, Redirect_Url url-encoded; Amount in rupees. */
    private static void partnerPay(HttpExchange ex, Map<String, String> f) throws Exception {
        String redirect = StubServers.decode(f.get("Redirect_Url"));
        f.put("Redirect_Url", redirect);
        data.lastPost = f;
        if (redirect == null) {
            StubServers.reply(ex, 400, "text/plain", "No Redirect_Url");
            return;
        }
        String signed = f.get("Merchant_Id") + "|" + f.get("Order_Id") + "|" + f.get("Amount") + "|" + redirect;
        String sum = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8)));
        boolean netbanking = "netBanking".equals(f.get("cardOption"));
        Long paise = StubServers.paise(f.get("Amount"));
        String[] outcome = paise == null ? result("101", "Invalid amount")
                : !sum.equals(f.get("Checksum")) ? result("101", "Checksum mismatch")
                : bank(netbanking ? "netbanking" : "debit", f.get(netbanking ? "netBankingCards" : "NonMotoCardType"));
        StubServers.redirect(ex, redirect, obj("orderId", f.get("Order_Id"), "responseCode", outcome[0],
                "responseDescription", outcome[1], "amount", paise == null ? "0" : paise));
    }

    private static String[] bank(String kind, String code) {
        for (String entry : data.mapping.get(kind)) {
            if (code != null && sameBank(entry.split("\\|")[1], code)) {
                return data.banksDown.contains(code) ? result("183", "Bank is down, please try later")
                        : result("100", "Transaction successful");
            }
        }
        return result("182", "Unknown bank");
    }

    /** Whether a mapping code ("SBI", "X:COOP") names the bank code the page got ("SBI", "COOP"). */
    static boolean sameBank(String mappingCode, String code) {
        return mappingCode.equals(code) || mappingCode.substring(mappingCode.indexOf(':') + 1).equals(code);
    }

    private static String[] result(String code, String description) {
        return new String[] {code, description};
    }

    /** Why the card can't pay, or null: Luhn, expiry (none for maestro), cvv (none for maestro or a saved card). */
    private static String cardError(String pan, String month, String year, String cvv, boolean saved) {
        String type = type(pan);
        boolean maestro = type.equals("maestro");
        if (!pan.matches("\\d{12,19}") || !luhn(pan)) {
            return "Invalid card number";
        }
        if (!(maestro && month.isEmpty() && year.isEmpty())) {
            if (!month.matches("\\d{1,2}") || !year.matches("\\d{2}|\\d{4}")) {
                return "Invalid expiry date";
            }
            int m = Integer.parseInt(month), y = 2000 + Integer.parseInt(year) % 100;
            if (m < 1 || m > 12) {
                return "Invalid expiry month";
            } else if (YearMonth.of(y, m).isBefore(YearMonth.now())) {
                return "Card has expired";
            }
        }
        boolean cvvOptional = cvv.isEmpty() && (maestro || saved);
        return cvvOptional || cvv.matches(type.equals("amex") ? "\\d{4}" : "\\d{3}") ? null : "Invalid CVV";
    }

    private static boolean luhn(String pan) {
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int digit = pan.charAt(pan.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        return sum % 10 == 0;
    }

    private static String type(String pan) {
        return pan.startsWith("4") ? "visa"
                : pan.matches("(5[1-5]|2[2-7]).*") ? "mastercard"
                : pan.matches("3[47].*") ? "amex"
                : pan.matches("3[068].*") ? "diners"
                : pan.matches("(6011|65).*") ? "discover"
                : pan.matches("(5[06-9]|6).*") ? "maestro" : "";
    }

    /** Decrypts a field the SDK encrypted with the key script's public key (RSA/ECB/PKCS1Padding, hex), or null. */
    private static String decrypt(String hex) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, StubServers.keys.getPrivate());
            return new String(cipher.doFinal(HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static GatewayMerchant merchant(String id) {
        return data.gatewayMerchants.stream().filter(g -> g.id.equals(id)).findFirst().orElse(null);
    }

    /** Lowercase hex HMAC-SHA256 of orderId|paise|merchantIdentifier|currency with the merchant's secret. */
    static String checksum(GatewayMerchant g, String orderId, long paise, String currency) throws Exception {
        return StubServers.hmac(g.secret, orderId + "|" + paise + "|" + g.id + "|" + currency);
    }

    static List<Card> vault(String email) {
        return data.vault.stream().filter(c -> c.email.equalsIgnoreCase(email)).collect(Collectors.toList());
    }

    /** Keeps the card for email; a pan already kept for it keeps its cardId. Ids run C1, C2... (the data file's too). */
    private static Card store(String email, String pan, String month, String year, String name) {
        for (Card c : vault(email)) {
            if (c.pan.equals(pan)) {
                return c;
            }
        }
        Card card = new Card();
        card.cardId = "C" + (data.vault.size() + 1);
        card.email = email;
        card.pan = pan;
        card.month = month;
        card.year = year;
        card.name = name;
        data.vault.add(card);
        return card;
    }

    private static Map<String, Object> view(Card c) {
        String first4 = c.pan.substring(0, 4), last4 = c.pan.substring(c.pan.length() - 4);
        return obj("cardId", c.cardId, "first4", first4, "last4", last4, "cardType", type(c.pan),
                "formattedCardNum", first4 + "-XXXX-XXXX-" + last4);
    }

    /** SAVED CARDS JSON of email's cards. */
    static Map<String, Object> cards(String email, String description) {
        List<Map<String, Object>> views = new ArrayList<>();
        for (Card c : vault(email)) {
            views.add(view(c));
        }
        return obj("responseCode", "100", "responseDescription", description, "cards", views);
    }
}
