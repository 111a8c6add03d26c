/*
 * Holds the merchant id, service id, channel and hide-logo flag, all fixed in the constructor. No
 * setters exist, so the values never change after construction and are only read through the
 * getters.
 */
package games.h365.sdk;

public class PlatformConfig {
    private String merchantId;
    private String serviceId;
    private String channel;
    private boolean isHideLogo;

    public PlatformConfig(String merchantId, String serviceId, String channel, boolean isHideLogo) {
        this.merchantId = merchantId;
        this.serviceId = serviceId;
        this.channel = channel;
        this.isHideLogo = isHideLogo;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getChannel() {
        return channel;
    }

    public boolean getIsHideLogo() {
        return isHideLogo;
    }
}
