/*
 * Stand-in for the card-payment gateway (the billing service behind the SDK in
 * com.fenlalio.mobilepaymentssdk), which cannot be had here. It answers the IPC requests and the
 * 3-D Secure page under devs.payments.example (sandbox) and www.payments.example. The card type
 * comes from the PAN; Visa cards ask for 3-D Secure. Every store, update, purchase, refund and
 * reversal is answered as unpaid (Status 5) unless a test calls accept() with the public key of
 * the client key pair it signs with. Its own key pair stands for the gateway's: serverKey() is the
 * public key a client encrypts card data with. Both live in the system properties, so every
 * Robolectric sandbox class loader sees those of the one that started the server.
 */
package stubs.gateway;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import stubs.StubServers;

public class PaymentGateway {
    public static final int UNPAID = 5;
    private static final List<String> PAYMENTS = Arrays.asList("IPCIAStoreCard", "IPCIAStoredCardUpdate",
            "IPCIAPurchase", "IPCRefund", "IPCReversal");
    private static final String KEYS = "stubs.gateway.keys";
    private static final String ACCEPTED = "stubs.gateway.accepted";

    public static void start() {
        StubServers.route("devs.payments.example", "/", PaymentGateway::handle);
        StubServers.route("www.payments.example", "/", PaymentGateway::handle);
    }

    /** The gateway's public key (X.509 SubjectPublicKeyInfo, Base64). */
    public static String serverKey() {
        return Base64.getEncoder().encodeToString(keys().getPublic().getEncoded());
    }

    /** Tests only: payments signed with this key are accepted; null refuses all again. */
    public static void accept(PublicKey clientKey) {
        if (clientKey == null) {
            System.getProperties().remove(ACCEPTED);
        } else {
            System.getProperties().put(ACCEPTED, clientKey);
        }
    }

    private static KeyPair keys() {
        return (KeyPair) System.getProperties().computeIfAbsent(KEYS, key -> {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                return generator.generateKeyPair();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : StubServers.body(exchange).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String answer;
        if (path.matches("/tds(_gateway)?/result")) {
            answer = "<html><body>" + params.get("r") + "</body></html>";
        } else if (path.matches("/tds(_gateway)?/")) {
            answer = "<html><body onload=\"document.forms[0].submit()\">Verifying<form method=\"post\" action=\"result\">"
                    + "<input type=\"hidden\" name=\"r\" value='" + secure3D(params) + "'></form></body></html>";
        } else if (path.startsWith("/vmp/checkout")) {
            answer = ipc(params);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.startsWith("{") ? "application/json" : "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String ipc(Map<String, String> params) {
        String method = String.valueOf(params.get("IPCMethod"));
        if (method.equals("IPCTdsBin")) {
            String type = cardType(decrypt(params.get("PAN")));
            return type == null ? json(2, "Invalid parameter: PAN")
                    : json(0, "Success", "CardType", type, "Mid", "100000000000001", "Bin", "412345",
                    "BillingDescriptor", "TAXI", "WalletId", params.get("WalletNumber"), "Is3DSecureForced", type.equals("3"));
        }
        if (!PAYMENTS.contains(method)) {
            return json(2, "Invalid parameter: IPCMethod");
        }
        if (!System.getProperties().containsKey(ACCEPTED)) {
            return json(UNPAID, "Not paid: the gateway accepts no payment");
        }
        if (!signed(params)) {
            return json(3, "Invalid signature");
        }
        String reference = UUID.randomUUID().toString();
        return json(0, "Success", "CardToken", reference, "IPC_Trnref", reference,
                "Amount", params.get("Amount"), "Currency", params.get("Currency"));
    }

    /** 3-D Secure always authenticates a card of a known type. */
    private static String secure3D(Map<String, String> params) {
        Matcher pan = Pattern.compile("\"pan\":\"(\\d*)\"").matcher(decrypt(params.get("data")));
        if (!pan.find() || cardType(pan.group(1)) == null) {
            return "{\"status\":2}";
        }
        String cavv = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        return "{\"status\":0,\"cavv\":\"" + cavv + "\",\"eci\":\"05\",\"xid\":\"" + cavv + "\"}";
    }

    /** 1 Mastercard, 2 Maestro, 3 Visa, 6 JCB; null for other cards. */
    private static String cardType(String pan) {
        if (pan.matches("4\\d{12,18}")) {
            return "3";
        } else if (pan.matches("(5[1-5]|2[2-7])\\d{14}")) {
            return "1";
        } else if (pan.matches("(5[06-8]|6\\d)\\d{10,17}")) {
            return "2";
        } else if (pan.matches("35\\d{14,17}")) {
            return "6";
        }
        return null;
    }

    private static String decrypt(String data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys().getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** The signature covers the other values in order, joined with "-", Base64-encoded. */
    private static boolean signed(Map<String, String> params) {
        try {
            String signature = params.remove("Signature");
            String data = String.join("-", params.values());
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify((PublicKey) System.getProperties().get(ACCEPTED));
            verifier.update(Base64.getEncoder().encode(data.getBytes(StandardCharsets.UTF_8)));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private static String json(int status, String message, Object... fields) {
        StringBuilder json = new StringBuilder("{\"Status\":" + status + ",\"StatusMsg\":\"" + message + "\"");
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                Object value = fields[i + 1];
                json.append(",\"").append(fields[i]).append("\":")
                        .append(value instanceof String ? "\"" + value + "\"" : value);
            }
        }
        return json.append('}').toString();
    }
}
