/*
 * Implements SubscriptionClient with a RestTemplate whose requests go through
 * SubscriptionRequestFactory. Each method joins its path template to the appSubscription root,
 * puts the placeholder values into a map and calls exchange. GET methods return the
 * Jackson-decoded body. POST and DELETE methods send no body or headers and ignore the response.
 * No method sets an Accept header, so the content type the server sends back decides which
 * converter reads the body.
 */
package net.ralnera.vivo_chat.clients;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.ralnera.vivo_chat.clients.java.util.List_Package;
import net.ralnera.vivo_chat.models.Subscription;

import org.springframework.http.HttpMethod;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class SubscriptionClient_
    implements SubscriptionClient
{

    private String rootUrl;
    private RestTemplate restTemplate;

    public SubscriptionClient_(Context context) {
        rootUrl = "https://messaging.example/api/appSubscription";
        restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        // This factory's 60-second read timeout applies to every call below.
        restTemplate.setRequestFactory(new SubscriptionRequestFactory());
    }

    @Override
    public net.ralnera.vivo_chat.models.Package getPackage(Integer idPackage) {
        String url = (rootUrl).concat("/package/{idPackage}");
        HashMap<String, Object> uriVariables_ = new HashMap<String, Object>();
        uriVariables_.put("idPackage", idPackage);
        // A null request entity sends the GET with no body and no extra headers.
        return restTemplate.exchange(url, HttpMethod.GET, null, net.ralnera.vivo_chat.models.Package.class, uriVariables_).getBody();
    }

    @Override
    public List<net.ralnera.vivo_chat.models.Package> getPackages(Integer idStore) {
        String url = (rootUrl).concat("/packages/{idStore}");
        HashMap<String, Object> uriVariables_ = new HashMap<String, Object>();
        uriVariables_.put("idStore", idStore);
        // A class literal cannot carry a type argument, so List_Package is passed instead of
        // List<Package>. Returning its result as List<Package> compiles only because List_Package
        // is such a list.
        return restTemplate.exchange(url, HttpMethod.GET, null, List_Package.class, uriVariables_).getBody();
    }

    @Override
    public Boolean userCanHaveTrial(UUID sessionId, Integer idStore) {
        String url = (rootUrl).concat("/{sessionId}/checkMaxSubscriptionReached?idStore={idStore}&subscriptionType=Trial");
        HashMap<String, Object> uriVariables_ = new HashMap<String, Object>();
        uriVariables_.put("sessionId", sessionId);
        uriVariables_.put("idStore", idStore);
        // The body is decoded as a Boolean. An empty response gives null rather than false, so
        // unboxing the result can throw.
        return restTemplate.exchange(url, HttpMethod.GET, null, Boolean.class, uriVariables_).getBody();
    }

    @Override
    public Subscription getSubscription(UUID sessionId, Integer idStore) {
        String url = (rootUrl).concat("/{sessionId}?idStore={idStore}");
        HashMap<String, Object> uriVariables_ = new HashMap<String, Object>();
        uriVariables_.put("sessionId", sessionId);
        uriVariables_.put("idStore", idStore);
        return restTemplate.exchange(url, HttpMethod.GET, null, Subscription.class, uriVariables_).getBody();
    }

    @Override
    public String formatNumber(String phoneNumber) {
        String url = (rootUrl).concat("/formatNumber/{phoneNumber}");
        HashMap<String, Object> uriVariables_ = new HashMap<String, Object>();
        uriVariables_.put("phoneNumber", phoneNumber);
        // The phone number becomes a path segment and is percent-encoded during expansion, so a
        // space is sent as %20 and does not break the URL.
        return restTemplate.exchange(url, HttpMethod.GET, null, String.class, uriVariables_).getBody();
    }

    @Override
    public void subscribe(UUID sessionId, Integer idPackage, Integer idStore) {
        String url = (rootUrl).concat("/{sessionId}/subscribe?idPackage={idPackage}&IdStore={idStore}");
        HashMap<String, Object> uriVariables_ = new HashMap<String, Object>();
        uriVariables_.put("sessionId", sessionId);
        uriVariables_.put("idStore", idStore);
        uriVariables_.put("idPackage", idPackage);
        // A null response type makes RestTemplate skip reading any body. The call still waits for
        // the response and throws on an error status.
        restTemplate.exchange(url, HttpMethod.POST, null, null, uriVariables_);
    }

    @Override
    public void retryChargeSubscribe(UUID sessionId, Integer idPackage, Integer idStore) {
        String url = (rootUrl).concat("/{sessionId}/retryChargeSubscribe?idPackage={idPackage}&idStore={idStore}");
        HashMap<String, Object> uriVariables_ = new HashMap<String, Object>();
        uriVariables_.put("sessionId", sessionId);
        uriVariables_.put("idStore", idStore);
        uriVariables_.put("idPackage", idPackage);
        restTemplate.exchange(url, HttpMethod.POST, null, null, uriVariables_);
    }

    @Override
    public void reactivate(UUID sessionId, Integer idStore) {
        String url = (rootUrl).concat("/{sessionId}/reactivate?idStore={idStore}");
        HashMap<String, Object> uriVariables_ = new HashMap<String, Object>();
        uriVariables_.put("sessionId", sessionId);
        uriVariables_.put("idStore", idStore);
        restTemplate.exchange(url, HttpMethod.POST, null, null, uriVariables_);
    }

    @Override
    public void unsubscribe(UUID sessionId, Integer idStore) {
        String url = (rootUrl).concat("/{sessionId}/unsubscribe?idStore={idStore}");
        HashMap<String, Object> uriVariables_ = new HashMap<String, Object>();
        uriVariables_.put("sessionId", sessionId);
        uriVariables_.put("idStore", idStore);
        // DELETE goes through exchange like the POST methods, so a failure shows up only as an
        // exception.
        restTemplate.exchange(url, HttpMethod.DELETE, null, null, uriVariables_);
    }

}
