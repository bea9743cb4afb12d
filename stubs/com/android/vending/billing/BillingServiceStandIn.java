/*
 * Stand-in for the Play Store's billing service, which can't be had here. It answers unpaid: no
 * item is owned until a test's own call to addOwnedItem says so.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    private final ArrayList<String> ownedSkus = new ArrayList<>();

    public void addOwnedItem(String sku) {
        ownedSkus.add(sku);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        ArrayList<String> purchaseData = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String sku : ownedSkus) {
            purchaseData.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku + "\"}");
            signatures.add("");
        }
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
        return answer;
    }
}
