/*
 * Declares a REST client with one call. The call makes a GET to the app suggestions path under the
 * analytics root, and Jackson turns the JSON reply into AppSuggestions.
 */
package net.ralnera.vivo_chat.clients;

import net.ralnera.vivo_chat.models.AppSuggestions;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Rest;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

@Rest(rootUrl = "https://app.chat-host.example/tenant/api/analytics", converters = {MappingJackson2HttpMessageConverter.class}, requestFactory = DefaultRequestFactory.class)
public interface AnalyticsClient {

    @Get("/appSuggestions")
    AppSuggestions getAppFeedbackSuggestionsOptions();
}
