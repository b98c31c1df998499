/*
 * Stand-in for the ad client's message: the client's address, and the area found for it.
 */
package cn.melneria.adc.frontend.message;

public class AdClientMessage {

    private String ip;
    private volatile String area;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }
}
