/*
 * Keeps a singleton map from device name to OnlineDevice state. updateDevices replaces the map
 * with the server's list: it keeps the existing state object for each known device and adds new
 * devices at state 0. getDeviceState and setDeviceState then read and write states by name.
 */
package com.tortador.esaversion2.base;

import com.tortador.esaversion2.bean.OnlineDevice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 记录设备的在线状态 提供状态查询和修改
 */

public class OnlineDeviceManager {
    // 设备相关
    public Map<String, OnlineDevice> onlineDevices = new HashMap<>();
    /**
     * The field is volatile so the double-checked locking in getInstance never hands out a partly
     * built instance.
     */
    private static volatile OnlineDeviceManager instance = null;

    private OnlineDeviceManager(){

    }

    public static OnlineDeviceManager getInstance(){
        if(instance == null){
            synchronized (OnlineDeviceManager.class){
                if(instance == null){
                    instance = new OnlineDeviceManager();
                }
            }
        }

        return instance;
    }

    // 用服务器返回的设备列表更新onlineDevices 已有设备保留状态 新设备状态设为0
    public void updateDevices(List<String> serverDevices){
        // Building a fresh map and swapping it in drops any device missing from the server list.
        // For example, a cache of {A:1, B:2} and a server list [A, C] give {A:1, C:0}.
        Map<String, OnlineDevice> tempDevices = new HashMap<>();

        for(String device : serverDevices){
            // 取出缓存中的设备
            OnlineDevice tempDevice = this.onlineDevices.get(device);

            if(tempDevice == null){
                tempDevice = new OnlineDevice();
                tempDevice.setDeviceName(device);
                tempDevice.setDeviceState(0);
            }
            // A name that appears twice in the server list ends up as a single entry.
            tempDevices.put(device,tempDevice);
        }

        this.onlineDevices = tempDevices;
    }

    public int getDeviceState(String deviceName){
        OnlineDevice currentDevice = this.onlineDevices.get(deviceName);
        if(currentDevice != null){
            return currentDevice.getDeviceState();
        }else{
            // An unknown name reports 0, the same state a newly listed device gets.
            return 0;
        }
    }

    public void setDeviceState(String deviceName, int deviceState){
        OnlineDevice currentDevice = this.onlineDevices.get(deviceName);

        // A name that is not in the map is ignored, so setting a state never adds a device.
        if(currentDevice != null){
            currentDevice.setDeviceState(deviceState);
        }
    }



}
