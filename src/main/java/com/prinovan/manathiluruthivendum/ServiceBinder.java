package com.prinovan.manathiluruthivendum;

import android.os.Binder;

// What a bound service returns: it gives the caller the service itself
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
