/*
 * Two identifiers returned as strings under the keys IMEISV and MSISDN; unknown keys are ignored.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SdpUserMSISDN {

    @JsonProperty("IMEISV")
    public String imeisv;

    @JsonProperty("MSISDN")
    public String msisdn;

}
