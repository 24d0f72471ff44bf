/*
 * Describes a purchasable package with an id, a name and a price. All fields are boxed, so any
 * omitted key leaves its field null.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Package implements Serializable {

    @JsonProperty("IdPackage")
    public Integer idPackage;

    @JsonProperty("Name")
    public String name;

    @JsonProperty("Price")
    public Double price;
}
