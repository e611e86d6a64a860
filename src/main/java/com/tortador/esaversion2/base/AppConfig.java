/*
 * Holds static settings that any code can read or change: the server host and port, the Wi-Fi
 * module's default address and UDP port, the product code, the resend count and the default
 * password.
 */
package com.tortador.esaversion2.base;

/**
 * 应用的配置
 */

public class AppConfig {

    public static String host = "server.example"; // 服务器主机地址

    public static int port = 8000;

    public static String ipAddress = "192.168.4.1"; //wifi模块ip 默认

    public static int udpPort = 9300;

    public static String productCode = "CG";

    public static int retryCount = 5; //重发机制中重发的次数

    public static String defaultPassword = "12345678";//产品默认密码
}
