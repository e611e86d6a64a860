/*
 * Holds one device's name and numeric state, with plain getters and setters and no checks on the
 * values.
 */
package com.tortador.esaversion2.bean;

public class OnlineDevice {
    //设备名称
    private String deviceName;
    //状态
    private int deviceState;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(int deviceState) {
        this.deviceState = deviceState;
    }
}
