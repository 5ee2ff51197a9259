// Stand-in for the merchant's own server (the SDK's checksumUrl, pgResponseUrl and fetchSavedCardUrl
// settings), not a real merchant: signs payments, shows the return page and lists the vault's cards.
package stubs;

import static stubs.StubServers.data;

import com.sun.net.httpserver.HttpExchange;
import stubs.StubServers.GatewayMerchant;
import stubs.StubServers.Merchant;

import java.util.Map;

final class MerchantServer {

    static boolean handle(HttpExchange ex, String path) throws Exception {
        if (!path.startsWith("/merchant/")) {
            return false;
        }
        Map<String, String> q = StubServers.query(ex);
        switch (path) {
            case "/merchant/checksum":
                StubServers.reply(ex, 200, "text/xml", checksum(q));
                return true;
            case "/merchant/response":
                WalletServer.returnPage(ex, path, q, false);
                return true;
            case "/merchant/savedcards":
                StubServers.json(ex, Gateway.cards(q.get("email"), "Saved cards"));
                return true;
            default:
                return false;
        }
    }

    /**
     * The gateway checksum of the order (pgName other than "wallet", mid a gateway merchant id), or for
     * pgName=wallet an HMAC of the same message with the wallet merchant's sdksign.
     */
    private static String checksum(Map<String, String> q) throws Exception {
        Long paise = StubServers.paise(q.get("amount"));
        String order = q.get("orderid"), mid = q.get("mid"), currency = q.get("currency");
        boolean wallet = "wallet".equals(q.get("pgName"));
        Merchant m = wallet ? data.merchants.get(mid) : null;
        GatewayMerchant g = wallet ? null : Gateway.merchant(mid);
        String failure = paise == null ? "Invalid amount"
                : order == null || order.isEmpty() ? "Order id missing"
                : m == null && g == null ? "Unknown merchant id" : null;
        // the SDK reads the text of <msg> in wallet mode and of <checksumValue> otherwise
        String element = wallet ? "msg" : "checksumValue";
        if (failure != null) {
            return "<checksum><status>FAILURE</status><" + element + ">" + failure + "</" + element + "></checksum>";
        }
        String sum = wallet ? StubServers.hmac(m.sdksign, order + "|" + paise + "|" + mid + "|" + currency)
                : Gateway.checksum(g, order, paise, currency);
        return "<checksum><status>SUCCESS</status><" + element + ">" + sum + "</" + element + "></checksum>";
    }
}
