/*
 * Plain mutable holder for a device's numeric vendor and product ids and its descriptive strings.
 */
package com.vallazo;

public class DeviceInfo {
  public int mVendorId;
  public int mProductId;

  public String mManufacturerName;
  public String mDeviceName;
  public String mDeviceVersion;
  public String mDeviceSerialNumber;
}
