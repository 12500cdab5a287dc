/*
 * Enumerates monitored vendor products, each carrying vendor and product names, a display name
 * formed from both, and a monitored-device flag.
 */
package com.daldatix.server.sensor.integration.supported;

public enum SupportedVendorService {
	/**
	 * Every listed constant passes true for the monitored-device flag.
	 */
	CHECK_POINT_SPLAT(true, "Check Point", "SecurePlatform"),
	CHECK_POINT_GAIA(true, "Check Point", "GAiA"),
	CHECK_POINT_IPSO(true, "Check Point", "IPSO"),
	CHECK_POINT_CROSSBEAM(true, "Check Point", "Crossbeam"),
	CHECK_POINT_61K(true, "Check Point", "61000"),
	JUNIPER_SCREENOS(true, "Juniper", "ScreenOS"),
	JUNIPER_JUNOS(true, "Juniper", "Junos"),
	CISCO_ASA(true, "Cisco", "ASA"),
	CISCO_IOS(true, "Cisco", "IOS"),
	FORTINET_FORTIOS(true, "Fortinet", "FortiOS"),
	MICROSOFT_WINDOWS(true, "Microsoft", "Windows"),
	DEMO_OS(true, "Demo", "OS"),
	CROSSBEAM_XOS(true, "Crossbeam", "XOS"),
	F5_BIG_IP(true, "F5 BIG-IP", "F5BIGIP"),
	PAN_OS(true, "Palo Alto Networks", "PAN-OS"),
	CHECK_POINT_FIREWALL(true, "Check Point", "Firewall"),
	DEMO_FIREWAL(true, "Demo", "Firewall"),
	CHECK_POINT_SECURITY_MANAGEMENT(true, "Check Point", "Security Management"),
	DEMO_VPN_MANAGEMENT(true, "Demo", "VPN Management"),
	ADVANCED_MONITORED_DEVICE(true, "Unknown", "Monitored Device"); // Catch-all: the vendor and product
															 // names are unknown

	final String vendorName,  productName, friendlyName;
    final boolean isMonitoredDevice;

	/**
	 * A constant declared without arguments would get false and empty names, giving a friendly
	 * name of a single space.
	 */
	SupportedVendorService() {
		this(false, "", "");
	}

	SupportedVendorService(boolean isMonitoredDevice, String vendorName, String productName) {
		this.isMonitoredDevice = isMonitoredDevice;
		// Joins vendor and product with one space, e.g. CISCO_ASA gives "Cisco ASA" and F5_BIG_IP
		// gives "F5 BIG-IP F5BIGIP".
		this.friendlyName = String.format("%s %s", vendorName, productName);
		this.vendorName = vendorName;
		this.productName = productName;
	}

	public boolean isMonitoredDevice() {
		return isMonitoredDevice;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getVendorName() {
		return vendorName;
	}

	public String getProductName() {
		return productName;
	}
}
