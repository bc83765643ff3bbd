package com.norrato.cribbage;

import android.graphics.Bitmap;

/**
 * A promotion the server offers (getPromo.php): the page and image to show, and the package it
 * advertises, which may limit it to devices where that package is not installed.
 */
public class PromoInfo {
	private final int promoId;
	private final String promoPage;
	private final String promoPackageName;
	private final boolean forPackageNotFoundOnly;
	private final String promoImageURL;
	private Bitmap loadedPromoImage;

	public PromoInfo(int promoId, String promoPage, String forPackageNotFound, String forPackageNotFoundOnly, String minVersion,
			String minDays, String promoImageURL, String promoExpireDate, boolean amazonSpot) {
		this.promoId = promoId;
		this.promoPage = promoPage;
		this.promoPackageName = forPackageNotFound;
		this.forPackageNotFoundOnly = "1".equals(forPackageNotFoundOnly) || "true".equalsIgnoreCase(forPackageNotFoundOnly);
		this.promoImageURL = promoImageURL;
	}

	public String getPromoImageURL() {
		return promoImageURL;
	}

	public String getPromoPackageName() {
		return promoPackageName;
	}

	public boolean isForPackageNotFoundOnly() {
		return forPackageNotFoundOnly;
	}

	public void setLoadedPromoImage(Bitmap loadedPromoImage) {
		this.loadedPromoImage = loadedPromoImage;
	}
}
