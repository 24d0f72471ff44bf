/*
 * Implements AuthenticationClient over one RestTemplate set up in the constructor with Jackson
 * conversion and DefaultRequestFactory. Each method puts its arguments into a map keyed by
 * placeholder name and passes that map to exchange. RestTemplate then expands the URI template, so
 * the phone number and code are URI-encoded instead of pasted raw into the query string.
 */
package net.ralnera.vivo_chat.clients;

import android.content.Context;

import java.util.HashMap;
import java.util.UUID;

import net.ralnera.vivo_chat.models.PhoneInfo;

import org.springframework.http.HttpMethod;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class AuthenticationClient_ implements AuthenticationClient {

    private RestTemplate restTemplate;
    private String rootUrl;

    public AuthenticationClient_(Context context) {
        rootUrl = "https://app.chat-host.example/tenant/api/phoneAuthentication";
        restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        restTemplate.setRequestFactory(new DefaultRequestFactory());
    }

    public PhoneInfo checkCarrierId(String msisdn) {
        // The map keys must match the {msisdn} placeholder exactly, because template expansion
        // fails on a placeholder that has no value in the map.
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("msisdn", msisdn);
        return restTemplate.exchange(rootUrl.concat("/CheckCarrierId?msisdn={msisdn}"), HttpMethod.GET, null, PhoneInfo.class, urlVariables).getBody();
    }

    public void start(String phoneNumber) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("phoneNumber", phoneNumber);
        // The response type is null, so no body is decoded and the method returns nothing. An
        // error status still throws from RestTemplate's default error handling.
        restTemplate.exchange(rootUrl.concat("/start?phoneNumber={phoneNumber}"), HttpMethod.GET, null, null, urlVariables);
    }

    public UUID validate(String phoneNumber, String code) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("phoneNumber", phoneNumber);
        urlVariables.put("code", code);
        // Both placeholders need entries in the map. For example, phoneNumber and code each fill
        // their own slot in the query. The Jackson converter decodes the reply body into a UUID.
        return restTemplate.exchange(rootUrl.concat("/validate?phoneNumber={phoneNumber}&code={code}"), HttpMethod.GET, null, UUID.class, urlVariables).getBody();
    }
}
