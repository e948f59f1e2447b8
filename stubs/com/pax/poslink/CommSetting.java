/* Stand-in for the PAX POSLink SDK's CommSetting: how the terminal is reached (type, address, timeout in ms). */
package com.pax.poslink;

public class CommSetting {
    private String type = "TCP";
    private String timeOut = "60000";
    private String destIP = "127.0.0.1";
    private String destPort = "001766";
    private boolean enableProxy;

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getTimeOut() { return timeOut; }

    public void setTimeOut(String timeOut) { this.timeOut = timeOut; }

    public String getDestIP() { return destIP; }

    public void setDestIP(String destIP) { this.destIP = destIP; }

    public String getDestPort() { return destPort; }

    public void setDestPort(String destPort) { this.destPort = destPort; }

    public boolean isEnableProxy() { return enableProxy; }

    public void setEnableProxy(boolean enableProxy) { this.enableProxy = enableProxy; }
}
