/*
 * Fetches the current promotion with one GET to the promotion endpoint, using a RestTemplate that
 * the constructor sets up once with a Jackson converter and DefaultRequestFactory.
 */
package net.ralnera.vivo_chat.clients;

import android.content.Context;

import net.ralnera.vivo_chat.clients.models.Promotion;

import org.springframework.http.HttpMethod;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class PromotionClient_
    implements PromotionClient
{

    private String rootUrl;
    private RestTemplate restTemplate;

    public PromotionClient_(Context context) {
        rootUrl = "https://messaging.example/api/promotion";
        restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        restTemplate.setRequestFactory(new DefaultRequestFactory());
    }

    @Override
    public Promotion getPromotion() {
        String url = (rootUrl).concat("/promotion");
        // No request entity is passed, so no Accept header is sent, and the Jackson converter
        // decodes the body into a Promotion; an error status is thrown as a RestTemplate exception
        // before getBody() is reached.
        return restTemplate.exchange(url, HttpMethod.GET, null, Promotion.class).getBody();
    }

}
