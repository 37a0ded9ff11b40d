/*
 * Sends in-app purchase receipts to the remote API for server validation, with one method for a
 * standard Android receipt and one for a OneStore receipt. Both report on the IAP channel. A
 * timeout sends 10, an error sends the message field, and success is only passed on after the
 * returned purchase's hash is recomputed with the secret key and matches. A mismatch sends 11.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class InAppPurchase {
    /**
     * total is sent as the price and callback_mode chooses TEST or LIVE. The signature covers only
     * the identifiers, the product id and the timestamp, not the receipt or the price.
     */
    public static void android(String id, String purchase, String signature, String currency, double total, boolean callback_mode)
    {
        ApiLoader request = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {

            @Override
            public void onHttpTimeout()
            {
                Plugin.sendMessage("IAP", "fail", String.valueOf(10));
            }

            @Override
            public void onHttpError(String message)
            {
                //에러내용
                Plugin.sendMessage("IAP", "fail", String.valueOf(Utils.jsonValue("message", message)));
            }

            @Override
            public void onHttpSuccess(String value)
            {
                // This local purchase shadows the method's purchase argument. Inside this callback
                // it holds the response's value field, not the receipt that was sent.
                String purchase = String.valueOf(Utils.jsonValue("value", value));
                Object hash = Utils.jsonValue("hash", purchase);
                String purchase_code = String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), Utils.jsonValue("product_id", purchase).toString());
                // The expected hash is built from app ID, service key, user ID and the returned
                // product_id. Only the product identity is checked, not the price or the
                // timestamp.
                if (hash.toString().equals(Utils.Base64SHA256(purchase_code, Plugin.getSecretKey())))
                {
                    Plugin.sendMessage("IAP", "success", purchase);
                }
                else
                {
                    Plugin.sendMessage("IAP", "fail", String.valueOf(11));
                }
            }
        });

        //요청 일시
        String timestamp = Utils.currentTimeStamp();

        //callback 처리 모드 ( TEST or LIVE )
        String mode = "LIVE";
        if (callback_mode)
            mode = "TEST";

        //요청에 필요한 파라미터 전달
        Map<String, String> params = new HashMap<>();
        params.put("product_id", id);
        params.put("purchase", purchase);
        params.put("signature", signature);
        params.put("currency", currency);
        // String.valueOf on a double gives Java's decimal form, so 1000 is sent as 1000.0 and 1.99
        // as 1.99.
        params.put("price", String.valueOf(total));
        params.put("ts", timestamp);
        params.put("callback_mode", mode);

        //서명을 위한 파라미터 ( app id + service key + unique user id + product_id + 요청 일시 )
        String signature_org = String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), id, timestamp);
        params.put("hash", Utils.Base64SHA256(signature_org, Plugin.getSecretKey()));
        request.requestPost("https://api.dorlavia.com/v3/purchase/receipt_aos", params);

    }

    /**
     * Validates a OneStore purchase by product id and purchase id. It also tells the server
     * whether the purchase was a sandbox purchase, and handles the response the same way as
     * android().
     */
    public static void androidOneStoreKR(String id, String purchase_id, String receipt, String currency, double total, boolean sandbox, boolean callback_mode)
    {
        ApiLoader request = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {

            @Override
            public void onHttpTimeout()
            {
                Plugin.sendMessage("IAP", "fail", String.valueOf(10));
            }

            @Override
            public void onHttpError(String message)
            {
                //에러내용
                Plugin.sendMessage("IAP", "fail", String.valueOf(Utils.jsonValue("message", message)));
            }

            @Override
            public void onHttpSuccess(String value)
            {
                String purchase = String.valueOf(Utils.jsonValue("value", value));
                Object hash = Utils.jsonValue("hash", purchase);
                String purchase_code = String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), Utils.jsonValue("product_id", purchase).toString());
                if (hash.toString().equals(Utils.Base64SHA256(purchase_code, Plugin.getSecretKey())))
                {
                    Plugin.sendMessage("IAP", "success", purchase);
                }
                else
                {
                    Plugin.sendMessage("IAP", "fail", String.valueOf(11));
                }
            }
        });

        //요청 일시
        String timestamp = Utils.currentTimeStamp();

        //callback 처리 모드 ( TEST or LIVE )
        String mode = "LIVE";
        if (callback_mode)
            mode = "TEST";

        //SandBox 구매인가?
        String sandbox_mode = "PRODUCTION";
        // true sends SANDBOX and false sends PRODUCTION, and this same word is also part of the
        // signature below.
        if (sandbox)
            sandbox_mode = "SANDBOX";

        //요청에 필요한 파라미터 전달
        Map<String, String> params = new HashMap<>();
        params.put("product_id", id);
        params.put("purchase_id", purchase_id);
        params.put("receipt", receipt);
        params.put("currency", currency);
        params.put("price", String.valueOf(total));
        params.put("ts", timestamp);
        params.put("sandbox", sandbox_mode);
        params.put("callback_mode", mode);

        //서명을 위한 파라미터 ( app id + service key + unique user id + product_id + purchase_id + sandbox + 요청 일시 )
        String signature_org = String.format("%s%s%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), id, purchase_id, sandbox_mode, timestamp);
        // The signature joins app ID, service key, user ID, product id, purchase id, sandbox word
        // and timestamp in that order, and the server must use the same order.
        params.put("hash", Utils.Base64SHA256(signature_org, Plugin.getSecretKey()));
        request.requestPost("https://api.dorlavia.com/v3/purchase/kr_validation_onestore_purchase_details_by_product_id", params);
    }
}
