// Stand-in for Google Play services' AdRequest: carries nothing (ad services are not rebuilt).
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
