/*
 * Callback that hands a chosen customer type string to its implementer.
 */
package com.Garmeto.Life.listeners;

public interface ChooseCustomerTypeListener {
	public void onCustomerTypeChosen(String customerType);
}
