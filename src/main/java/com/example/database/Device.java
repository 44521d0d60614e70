/*
 * Holds a device id and product name in static fields shared process-wide; both stay null until
 * set.
 */
package com.example.database;

public class Device {
	private static String id;
	private static String prodname;
public static String getID() {
	return id;
}
public static void setID(String deviceid) {
	id =deviceid;
}
public static String getProdname() {
	return prodname;
}
public static void setProdname(String name) {
	prodname=name;
}

}
