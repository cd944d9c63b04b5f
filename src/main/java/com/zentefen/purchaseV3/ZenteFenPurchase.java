/*
 * Holds one in-app purchase. Consuming needs only the sku and token, so the three-argument
 * constructor leaves the original JSON and signature as empty strings; the five-argument form also
 * keeps the raw JSON and its signature.
 */
package com.zentefen.purchaseV3;

/**
 * 一筆In-app購買: 消耗只需要sku與token, 由Google Play取得的購買另外帶有原始JSON與簽章
 */
public class ZenteFenPurchase {

	private String mItemType;
	private String mSku;
	private String mToken;
	private String mOriginalJson = "";
	private String mSignature = "";

	public ZenteFenPurchase(String itemType, String sku, String token) {
		mItemType = itemType;
		mSku = sku;
		mToken = token;
	}

	public ZenteFenPurchase(String itemType, String sku, String token, String originalJson, String signature) {
		this(itemType, sku, token);
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
