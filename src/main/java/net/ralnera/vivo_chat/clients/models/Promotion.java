/*
 * Plain holder that Jackson fills from JSON with capitalized keys such as "PromotionId". Its
 * fields are public and need no accessors.
 */
package net.ralnera.vivo_chat.clients.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class Promotion {
    @JsonProperty("MaxShowingTimes")
    public int maxShowingTimes;
    @JsonProperty("PromotionId")
    public int promotionId;
    @JsonProperty("PromotionUrl")
    public String promotionUrl;
    @JsonProperty("StartDate")
    public Date startDate;
    @JsonProperty("EndDate")
    public Date endDate;
}
