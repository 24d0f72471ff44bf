/*
 * Implements AnalyticsClient with a Spring RestTemplate that the constructor builds once. The root
 * URL is fixed, Jackson JSON conversion is added to the default converters, and every request goes
 * through DefaultRequestFactory.
 */
package net.ralnera.vivo_chat.clients;

import android.content.Context;

import net.ralnera.vivo_chat.models.AppSuggestions;

import org.springframework.http.HttpMethod;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class AnalyticsClient_ implements AnalyticsClient {

    private RestTemplate restTemplate;
    private String rootUrl;

    public AnalyticsClient_(Context context) {
        rootUrl = "https://app.chat-host.example/tenant/api/analytics";
        restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        restTemplate.setRequestFactory(new DefaultRequestFactory());
    }

    public AppSuggestions getAppFeedbackSuggestionsOptions() {
        // The exchange sends no body or extra headers because the entity is null. getBody()
        // returns the decoded AppSuggestions, and a 4xx or 5xx status surfaces as a RestTemplate
        // exception rather than a null result.
        return restTemplate.exchange(rootUrl.concat("/appSuggestions"), HttpMethod.GET, null, AppSuggestions.class).getBody();
    }
}
