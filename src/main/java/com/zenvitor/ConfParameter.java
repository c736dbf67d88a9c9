/*
 * Mutable static link defaults: port, baud rate, pid, vid and serial device path, with their
 * starting values.
 */
package com.zenvitor;

public class ConfParameter {
	public static String devName = "AndroidDevice_gnq";
	public  static int port = 0;
	public  static int baud = 9600;
	public  static int pid = 0;
	public  static int vid = 0;
	public  static  String comDevice ="/dev/ttyS3";
}
