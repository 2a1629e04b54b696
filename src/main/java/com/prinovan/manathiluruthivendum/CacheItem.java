package com.prinovan.manathiluruthivendum;

// One cached audio file, kept by its URI
public class CacheItem {
	public enum ItemState {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	final String uri;
	String name = "";
	String path = "";
	ItemState state = ItemState.READY;
	int progress;
	// The file is downloaded
	boolean flag;

	CacheItem(String uri) {
		this.uri = uri;
	}

	static CacheItem empty() {
		return new CacheItem("");
	}
}
