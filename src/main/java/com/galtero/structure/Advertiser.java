package com.galtero.structure;

// one row of the advertisers list
public class Advertiser {

	private final int mId;
	private final String mTitle;
	private final int mPageNumber;
	private final String mUrl;
	private final String mEmail;
	private final String mPhone;

	// id and pageNumber come from the advertiser's first link (-1 if it has none)
	public Advertiser(int id, String title, int pageNumber, String url, String email, String phone) {
		mId = id;
		mTitle = title;
		mPageNumber = pageNumber;
		mUrl = url;
		mEmail = email;
		mPhone = phone;
	}

	public int getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getEmail() {
		return mEmail;
	}

	// the phone number
	public String getCall() {
		return mPhone;
	}
}
