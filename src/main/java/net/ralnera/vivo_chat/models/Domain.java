/*
 * Carries per-domain limits read from JSON: a name plus maximum lengths for messages and user
 * names. Keys are matched exactly as spelled in the annotations.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Domain {
	@JsonProperty("IdDomain")
	public Integer idDomain;
	@JsonProperty("Name")
	public String name;
	
	@JsonProperty("MessageMaxLenght")
	public Integer messageMaxLenght;
	@JsonProperty("UserNameMaxLenght")
	public Integer userNameMaxLenght;
}
