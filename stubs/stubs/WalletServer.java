// Stand-in for the wallet server at Constants.getServerUrl(mode), not the real service: enabled
// payment options, the bank mapping, the sdkauth.do actions with their login cases, the checksum for
// wallet top-ups and the wallet's return page, all computed from stubs/data.json and its own state.
package stubs;

import static stubs.StubServers.data;
import static stubs.StubServers.obj;

import com.sun.net.httpserver.HttpExchange;
import stubs.StubServers.Account;
import stubs.StubServers.GatewayMerchant;
import stubs.StubServers.Merchant;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

final class WalletServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    static boolean handle(HttpExchange ex, String path, String body) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String base = path.substring(0, path.length() - name.length());
        if (!base.equals("/") && !base.equals(StubServers.walletPrefix())) {
            return false;
        }
        Map<String, String> q = StubServers.query(ex);
        switch (name) {
            case "merchantTxn.do":
                Merchant m = data.merchants.get(q.get("mid"));
                StubServers.reply(ex, 200, "text/plain", "getEnabledOptionsList".equals(q.get("action")) && m != null ? m.options : "");
                return true;
            case "bankMapping.do":
                StubServers.json(ex, mapping(q));
                return true;
            case "sdkauth.do":
                StubServers.json(ex, sdkauth(StubServers.pairs(body, true)));
                return true;
            case "verifyMobilePaymentData.do":
                StubServers.reply(ex, 200, "text/xml", topUpChecksum(q));
                return true;
            case "mobilePaymentResponse.do":
                returnPage(ex, path, q, true);
                return true;
            default:
                return false;
        }
    }

    /** The wallet's full mapping, or the seller's banks only; bankid narrows the netbanking list. */
    private static Map<String, Object> mapping(Map<String, String> q) throws Exception {
        String seller = q.get("sellerId");
        Merchant m = seller == null ? null : data.merchants.get(seller);
        if (!"2".equals(q.get("ver")) || seller != null && m == null) {
            return obj("status", "FAILURE");
        }
        List<String> ids = new ArrayList<>();
        for (GatewayMerchant g : data.gatewayMerchants) {
            ids.add(StubServers.plain(g.maxAmount) + "|" + g.id);
        }
        return obj("status", "SUCCESS", "data", List.of(obj(
                "creditCardMappings", entries("credit", m, null),
                "debitCardMappings", entries("debit", m, null),
                "netBankingMappings", entries("netbanking", m, q.get("bankid")),
                "merchantIds", ids)));
    }

    private static List<String> entries(String kind, Merchant m, String bankid) throws Exception {
        String[] pages = StubServers.pages();
        List<String> out = new ArrayList<>();
        for (String entry : data.mapping.get(kind)) {
            String code = entry.split("\\|")[1];
            boolean sold = m == null || m.banks == null || m.banks.contains(code);
            boolean asked = bankid == null || bankid.isEmpty() || Gateway.sameBank(code, bankid);
            if (sold && asked) {
                out.add(entry.replace("{gateway}", pages[0]).replace("{partner}", pages[1]));
            }
        }
        return out;
    }

    private static Map<String, Object> auth(String code, String message, Object... fields) {
        Map<String, Object> body = obj("statusmessage", message);
        body.putAll(obj(fields));
        return obj("statuscode", code, "body", body);
    }

    static Map<String, Object> sdkauth(Map<String, String> f) {
        String email = f.get("email"), cell = f.get("cell");
        switch (String.valueOf(f.get("action"))) {
            case "validatesdkparams": {
                Merchant m = data.merchants.get(f.get("mid"));
                if (m == null || !m.sdksign.equals(f.get("sdksign"))) {
                    return auth("25", "Merchant SDK signature does not match");
                }
                return auth("0", "Parameters are valid", "requestid", UUID.randomUUID().toString());
            }
            case "checkuser":
                return checkUser(f.get("token"), email, cell);
            case "getotp": {
                Account a = account(email) != null ? account(email) : first(onCell(cell));
                if (a == null) {
                    return auth("14", "User not found");
                }
                data.otps.put(a.cell, String.format("%06d", RANDOM.nextInt(1_000_000)));
                data.otpMisses.put(a.cell, 0);
                return auth("0", "OTP sent to " + a.cell, "primarycell", a.cell);
            }
            case "verifyotp":
                return verifyOtp(f, email, cell);
            case "debit": {
                Account a = account(data.tokens.get(f.get("token")));
                Long paise = StubServers.paise(f.get("amount"));
                if (a == null) {
                    return auth("60", "User Authentication Failed");
                } else if (paise == null) {
                    return auth("1", "Invalid amount");
                } else if (BigDecimal.valueOf(paise, 2).compareTo(a.balance) > 0) {
                    return auth("33", "Insufficient balance", "walletBalance", StubServers.plain(a.balance));
                }
                a.balance = a.balance.subtract(BigDecimal.valueOf(paise, 2));
                return auth("0", "Payment Successful", "walletBalance", StubServers.plain(a.balance));
            }
            case "cancelTxn":
                data.cancelled.add(f.get("orderid"));
                return auth("43", "User Cancelled Transaction");
            case "fetchCard": {
                Account a = account(data.tokens.get(f.get("token")));
                return a == null ? obj("responseCode", "101", "responseDescription", "User Authentication Failed")
                        : Gateway.cards(a.email, "Saved cards");
            }
            default:
                return auth("1", "Unknown action " + f.get("action"));
        }
    }

    private static Map<String, Object> checkUser(String token, String email, String cell) {
        Account byEmail = account(email);
        List<Account> onCell = onCell(cell);
        if (onCell.size() > 1) {
            Account previous = onCell.stream().filter(a -> !a.email.equalsIgnoreCase(email)).findFirst().get();
            return auth("3", "This mobile number is linked to another account", "loginCase", "3",
                    "accountDetails", previous.email + "~" + cell + "#" + email + "~" + cell);
        }
        Account cellAccount = first(onCell);
        if (byEmail != null && cellAccount != null && byEmail != cellAccount) {
            return auth("4", "Email and mobile number belong to different accounts", "loginCase", "4",
                    "accountDetails", byEmail.email + "~" + byEmail.cell + "#" + cellAccount.email + "~" + cellAccount.cell);
        } else if (byEmail == null && cellAccount != null) {
            return auth("2", "Mobile number is registered with another email", "loginCase", "2", "email", cellAccount.email);
        } else if (byEmail == null) {
            return login(newAccount(email, cell == null ? "" : cell), "Wallet created", "1");
        } else if (byEmail.email.equalsIgnoreCase(data.tokens.get(token))) {
            return auth("0", "User verified", "walletBalance", StubServers.plain(byEmail.balance), "isSemiClosed", byEmail.semiClosed);
        }
        return auth("5", "OTP verification needed", "loginCase", "5");
    }

    private static Map<String, Object> verifyOtp(Map<String, String> f, String email, String cell) {
        Account a = account(email);
        String otpCell = a != null ? a.cell : cell;
        String otp = data.otps.get(otpCell);
        if (otp == null || !otp.equals(f.get("otp"))) {
            int misses = data.otpMisses.merge(String.valueOf(otpCell), 1, Integer::sum);
            return auth("37", "Invalid OTP", "retryOtp", otp != null && misses <= 2 ? "yes" : "no");
        }
        data.otps.remove(otpCell);
        String forNew = f.get("emailForNewAccount"), toBlock = f.get("emailToBlock"), secondary = f.get("secondaryEmail");
        if (forNew != null && toBlock != null) {
            data.accounts.remove(account(toBlock));
            a = account(forNew) != null ? account(forNew) : newAccount(forNew, otpCell);
            a.cell = otpCell;
        } else if (secondary != null) {
            a = onCell(otpCell).stream().filter(x -> !x.email.equalsIgnoreCase(secondary)).findFirst().orElse(a);
        } else if (a == null) {
            a = first(onCell(otpCell));
        }
        return a == null ? auth("14", "User not found") : login(a, "OTP verified", null);
    }

    /** Issues a token for the account and replies with it, the balance and the semi-closed flag. */
    private static Map<String, Object> login(Account a, String message, String loginCase) {
        String token = UUID.randomUUID().toString();
        data.tokens.put(token, a.email);
        return auth("0", message, "token", token, "walletBalance", StubServers.plain(a.balance),
                "isSemiClosed", a.semiClosed, "loginCase", loginCase);
    }

    /** The gateway checksum for a wallet top-up, as XML. */
    private static String topUpChecksum(Map<String, String> q) throws Exception {
        Merchant m = data.merchants.get(q.get("mid"));
        GatewayMerchant g = Gateway.merchant(q.get("merchantId"));
        Long paise = StubServers.paise(q.get("amount"));
        String failure = m == null ? "Unknown merchant"
                : !m.sdksign.equals(q.get("sdksign")) ? "Merchant SDK signature does not match"
                : g == null ? "Unknown gateway merchant"
                : paise == null || BigDecimal.valueOf(paise, 2).compareTo(g.maxAmount) > 0 ? "Invalid amount" : null;
        if (failure != null) {
            return "<checksum><status>FAILURE</status><msg>" + failure + "</msg></checksum>";
        }
        return "<checksum><status>SUCCESS</status><msg>" + Gateway.checksum(g, q.get("txId"), paise, q.get("currency"))
                + "</msg></checksum>";
    }

    /**
     * A return page: takes the gateway's outcome (crediting the paid amount to the wallet of userId
     * when asked) and redirects to itself with txnStatus and paymentStatusMsg, which it then shows.
     */
    static void returnPage(HttpExchange ex, String path, Map<String, String> q, boolean credit) throws Exception {
        if (q.containsKey("txnStatus")) {
            StubServers.reply(ex, 200, "text/plain", q.get("txnStatus") + ": " + q.get("paymentStatusMsg"));
            return;
        }
        boolean paid = "100".equals(q.get("responseCode"));
        Account a = account(q.get("userId"));
        BigDecimal paise = StubServers.number(q.get("amount"));
        if (paid && credit && a != null && paise != null) {
            a.balance = a.balance.add(paise.movePointLeft(2));
        }
        StubServers.redirect(ex, path, obj("txnStatus", paid ? "SUCCESS" : "FAILURE",
                "paymentStatusMsg", q.get("responseDescription")));
    }

    /** A new semi-closed account with no balance. */
    private static Account newAccount(String email, String cell) {
        Account a = new Account();
        a.email = email;
        a.cell = cell;
        a.balance = BigDecimal.ZERO;
        a.semiClosed = "yes";
        data.accounts.add(a);
        return a;
    }

    static Account account(String email) {
        return data.accounts.stream().filter(a -> a.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private static List<Account> onCell(String cell) {
        return data.accounts.stream().filter(a -> a.cell.equals(cell)).collect(Collectors.toList());
    }

    private static Account first(List<Account> accounts) {
        return accounts.isEmpty() ? null : accounts.get(0);
    }
}
