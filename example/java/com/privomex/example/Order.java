/*
 * A serializable order of an id and a quantity; two orders are equal, and hash alike, when both
 * fields match.
 */
package com.privomex.example;

import java.io.Serializable;

/**
 * An order, bound to XML by JiBX (example/jibx/binding.xml, compiled at build time).
 */
public class Order implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private int quantity;

	public Order() {
	}

	public Order(String id, int quantity) {
		this.id = id;
		this.quantity = quantity;
	}

	@Override
	public boolean equals(Object other) {
		// String.valueOf turns a null id into text, so orders with null ids compare without a
		// NullPointerException.
		return other instanceof Order && String.valueOf(id).equals(String.valueOf(((Order) other).id))
				&& quantity == ((Order) other).quantity;
	}

	@Override
	public int hashCode() {
		return String.valueOf(id).hashCode() * 31 + quantity;
	}
}
