/*
 * Immutable purchase item with a required id, name and quantity and an optional description;
 * identity is by id alone.
 */
package net.peltarel.android.license.sdk;

import java.io.Serializable;

final class Product implements Serializable {
	private static final long serialVersionUID = -7245675643631260383L;

	private String id;

	private String name;

	private String desc;

	private String quantity;

	/**
	 * Throws IllegalArgumentException for a blank id, name or quantity, checked in that order;
	 * desc may be blank or null.
	 */
	public Product(String id, String name, String desc, String quantity) {
		if (Utils.isBlankString(id)) {
			throw new IllegalArgumentException("Product id is blank.");
		} else if (Utils.isBlankString(name)) {
			throw new IllegalArgumentException("Product name is blank.");
		} else if (Utils.isBlankString(quantity)) {
			throw new IllegalArgumentException("Product quantity is blank.");
		}

		this.id = id;
		this.name = name;
		this.desc = desc;
		this.quantity = quantity;
	}

	public Product(String id, String name, String quantity) {
		this(id, name, null, quantity);
	}

	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public String getDescription() {
		return this.desc;
	}

	public String getQuantity() {
		return this.quantity;
	}

	/**
	 * Equal whenever the ids match, even if name or quantity differ, which is what lets Payment's
	 * set drop repeats.
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if ((o == null) || !(o instanceof Product)) {
			return false;
		}

		Product p = (Product) o;
		return this.id.equals(p.getId());
	}

	public int hashCode() {
		// Consistent with equals, since it depends only on id.
		return 29 * this.id.hashCode();
	}
}
