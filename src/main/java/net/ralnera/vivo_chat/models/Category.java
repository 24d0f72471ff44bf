/*
 * Holds a chat category read from JSON, with unknown keys ignored. Categories nest through
 * idCategoryParent, and toString yields the name so the object can be shown directly in lists.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Category implements Serializable {

    @JsonProperty("IdCategory")
    public Integer idCategory;

    @JsonProperty("Name")
    public String name;

    @JsonProperty("Description")
    public String description;

    @JsonProperty("IsPersonal")
    public Boolean isPersonal;

    @JsonProperty("IdStore")
    public Integer idStore;

    @JsonProperty("IdClassification")
    public Integer idClassification;

    @JsonProperty("ClassificationName")
    public String classificationName;

    /**
     * Id of the enclosing category; it stays null when the JSON omits it.
     */
    @JsonProperty("IdCategoryParent")
    public Integer idCategoryParent;

    @JsonProperty("ActiveSessionsCount")
    public Integer activeSessionsCount;

    public int subCategoryCount;

    @Override
    public String toString() {
        // Returns null when no name was supplied.
        return name;
    }
}
