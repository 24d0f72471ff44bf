/*
 * Wraps the option strings read from the JSON key Options; being a Set, repeated options collapse
 * into one entry.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

public class AppSuggestions {

    @JsonProperty("Options")
    public Set<String> options;
}
