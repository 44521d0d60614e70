/*
 * Holds a product's name and quantity as strings, each null until its setter is called.
 */
package com.Garmeto.Life;

public class Product {
	private String productName=null;
	private String quantity=null;
	
	public void setProductName(String pName){
		this.productName=pName;
	}
	public String getProductName(){
		return productName;
	}
	public void setProductQuantity(String qty){
		this.quantity=qty;
	}
	public String getProductQuantity(){
		return quantity;
	}

}
