/*
 * Carrier details for a phone number, read from JSON.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PhoneInfo {

    @JsonProperty("NationalFormat")
    public String nationalFormat;

    @JsonProperty("CarrierName")
    public String carrierName;

    @JsonProperty("CarrierId")
    public short carrierId;

    /**
     * Renders the carrier id in decimal, so 15 gives "15"; because the field is a primitive short,
     * a missing key gives "0".
     */
    public String CarrierIdToString() {
        return carrierId + "";
    }
}
