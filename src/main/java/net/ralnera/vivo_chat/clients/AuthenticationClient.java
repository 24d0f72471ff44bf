/*
 * Declares the phone authentication REST calls. start sends a phone number, validate sends a
 * number with a code and gets back a UUID, and checkCarrierId looks up PhoneInfo for an msisdn.
 */
package net.ralnera.vivo_chat.clients;

import java.util.UUID;

import net.ralnera.vivo_chat.models.PhoneInfo;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Rest;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

@Rest(rootUrl = "https://app.chat-host.example/tenant/api/phoneAuthentication", converters = {MappingJackson2HttpMessageConverter.class}, requestFactory = DefaultRequestFactory.class)
public interface AuthenticationClient {

    @Get("/start?phoneNumber={phoneNumber}")
    void start(String phoneNumber);

    // Each {name} placeholder is filled from the method parameter of the same name, so renaming
    // one side alone breaks the binding.
    @Get("/validate?phoneNumber={phoneNumber}&code={code}")
    UUID validate(String phoneNumber, String code);

    @Get("/CheckCarrierId?msisdn={msisdn}")
    PhoneInfo checkCarrierId(String msisdn);
}
