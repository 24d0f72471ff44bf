/*
 * Declares the subscription REST API as annotated methods. The GET methods read a package, a
 * store's packages or a session's subscription, check trial eligibility and format a phone number,
 * while the POST and DELETE methods change a subscription. Each {placeholder} is filled from the
 * parameter of the same name, and requests go through SubscriptionRequestFactory.
 */
package net.ralnera.vivo_chat.clients;

import java.util.List;
import java.util.UUID;

import net.ralnera.vivo_chat.models.Subscription;

import org.androidannotations.annotations.rest.Delete;
import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Rest;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

@Rest(rootUrl = "https://messaging.example/api/appSubscription", converters = {
    MappingJackson2HttpMessageConverter.class
}, requestFactory = SubscriptionRequestFactory.class)
public interface SubscriptionClient {


    @Get("/package/{idPackage}")
    net.ralnera.vivo_chat.models.Package getPackage(Integer idPackage);


    @Get("/packages/{idStore}")
    List<net.ralnera.vivo_chat.models.Package> getPackages(Integer idStore);


    // subscriptionType is fixed to Trial in the template, so the Boolean answers only for trial
    // subscriptions.
    @Get("/{sessionId}/checkMaxSubscriptionReached?idStore={idStore}&subscriptionType=Trial")
    Boolean userCanHaveTrial(UUID sessionId, Integer idStore);


    @Get("/{sessionId}?idStore={idStore}")
    Subscription getSubscription(UUID sessionId, Integer idStore);


    @Get("/formatNumber/{phoneNumber}")
    String formatNumber(String phoneNumber);


    // The query key here is IdStore with a capital I, while the placeholder is still {idStore}.
    @Post("/{sessionId}/subscribe?idPackage={idPackage}&IdStore={idStore}")
    void subscribe(UUID sessionId, Integer idPackage, Integer idStore);


    @Post("/{sessionId}/retryChargeSubscribe?idPackage={idPackage}&idStore={idStore}")
    void retryChargeSubscribe(UUID sessionId, Integer idPackage, Integer idStore);


    @Post("/{sessionId}/reactivate?idStore={idStore}")
    void reactivate(UUID sessionId, Integer idStore);


    // This is the only DELETE call, and like the POST methods it returns nothing.
    @Delete("/{sessionId}/unsubscribe?idStore={idStore}")
    void unsubscribe(UUID sessionId, Integer idStore);

}
