/*
 * Implements SdpPhoneAuthClient with a RestTemplate built once in the constructor. Each method
 * appends its path template to the root URL and sends a GET with only an Accept: application/json
 * header. It fills the {placeholders} from a map keyed by parameter name. Jackson then decodes the
 * response body into the model type.
 */
package net.ralnera.vivo_chat.clients;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;

import net.ralnera.vivo_chat.models.SdpUserMSISDN;
import net.ralnera.vivo_chat.models.SdpUserTokenUrl;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class SdpPhoneAuthClient_
    implements SdpPhoneAuthClient
{

    private String rootUrl;
    private RestTemplate restTemplate;

    public SdpPhoneAuthClient_(Context context) {
        rootUrl = "https://login.example";
        restTemplate = new RestTemplate();
        // RestTemplate tries its converters in list order, and the appended Jackson converter is
        // the one that can turn JSON into the model classes.
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        restTemplate.setRequestFactory(new DefaultRequestFactory());
    }

    @Override
    public SdpUserMSISDN getUserMSISDN(String userToken) {
        String url = (rootUrl).concat("/api/vivo/getUserMSISDN?userToken={userToken}");
        HttpHeaders headers_ = new HttpHeaders();
        headers_.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        // The entity holds headers but no body, so the GET carries just the Accept header.
        HttpEntity<?> requestEntity_ = new HttpEntity<Object>(headers_);
        HashMap<String, Object> uriVariables_ = new HashMap<String, Object>();
        // Keys must match the names inside the braces of the URL template. A missing key makes the
        // template expansion throw before any request is sent.
        uriVariables_.put("userToken", userToken);
        // getBody() gives the decoded object, or null if the response had no body; error statuses
        // throw inside exchange.
        return restTemplate.exchange(url, HttpMethod.GET, requestEntity_, SdpUserMSISDN.class, uriVariables_).getBody();
    }

    @Override
    public SdpUserTokenUrl getUserTokenUrl(String spRedirectURL, String spErrorRedirectUrl, Boolean fromApp) {
        String url = (rootUrl).concat("/api/vivo/getUserTokenUrl?SpRedirectURL={spRedirectURL}&SpErrorRedirectUrl={spErrorRedirectUrl}&FromApp={fromApp}");
        HttpHeaders headers_ = new HttpHeaders();
        headers_.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        HttpEntity<?> requestEntity_ = new HttpEntity<Object>(headers_);
        HashMap<String, Object> uriVariables_ = new HashMap<String, Object>();
        // Values bind by placeholder name, so the order of these puts does not matter.
        uriVariables_.put("spErrorRedirectUrl", spErrorRedirectUrl);
        uriVariables_.put("fromApp", fromApp);
        uriVariables_.put("spRedirectURL", spRedirectURL);
        return restTemplate.exchange(url, HttpMethod.GET, requestEntity_, SdpUserTokenUrl.class, uriVariables_).getBody();
    }

}
