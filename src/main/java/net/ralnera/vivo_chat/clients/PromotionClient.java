/*
 * Fetches the current promotion with one GET; Spring's Jackson converter maps the JSON body onto a
 * Promotion, and requests go through the shared DefaultRequestFactory.
 */
package net.ralnera.vivo_chat.clients;

import net.ralnera.vivo_chat.clients.models.Promotion;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Rest;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

@Rest(rootUrl = "https://messaging.example/api/promotion", converters = {MappingJackson2HttpMessageConverter.class}, requestFactory = DefaultRequestFactory.class)
public interface PromotionClient {

    // Returns the current promotion; an empty body means there is none.
    @Get("/promotion")
    Promotion getPromotion();
}
