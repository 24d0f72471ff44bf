/*
 * Declares, through annotations, two JSON GET calls against the login host: one turns a user token
 * into an SdpUserMSISDN, the other asks for an SdpUserTokenUrl given the redirect targets.
 */
package net.ralnera.vivo_chat.clients;

import net.ralnera.vivo_chat.models.SdpUserMSISDN;
import net.ralnera.vivo_chat.models.SdpUserTokenUrl;

import org.androidannotations.annotations.rest.Accept;
import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Rest;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

@Rest(rootUrl = "https://login.example", converters = {
    MappingJackson2HttpMessageConverter.class
}, requestFactory = DefaultRequestFactory.class)
public interface SdpPhoneAuthClient {


    // Only the Accept header is set, so the server is asked for JSON, which the Jackson converter
    // reads.
    @Accept("application/json")
    @Get("/api/vivo/getUserMSISDN?userToken={userToken}")
    SdpUserMSISDN getUserMSISDN(String userToken);


    // Each argument fills the query placeholder with the same name, and fromApp is sent as true or
    // false.
    @Accept("application/json")
    @Get("/api/vivo/getUserTokenUrl?SpRedirectURL={spRedirectURL}&SpErrorRedirectUrl={spErrorRedirectUrl}&FromApp={fromApp}")
    SdpUserTokenUrl getUserTokenUrl(String spRedirectURL, String spErrorRedirectUrl, Boolean fromApp);

}
