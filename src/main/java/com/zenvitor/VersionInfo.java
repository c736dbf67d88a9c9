/*
 * Holds a fixed version string and a short description of the program, with getVersion returning
 * the version field.
 */
package com.zenvitor;

public class VersionInfo {
    public VersionInfo() {
    }

    public String getVersion() {
        return version;
    }

    //版本号
    public String version = "gnq.general.20210301";
    //简短说明
    public String info = "android通用柜内清程序语音版";

}
