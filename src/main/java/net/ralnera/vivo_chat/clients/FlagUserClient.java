package net.ralnera.vivo_chat.clients;

import net.ralnera.vivo_chat.BuildConfig;
import net.ralnera.vivo_chat.models.FlagUserModel;

import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Rest;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

/**
 * Reports a user to the mobile backend. The base path is a BuildConfig constant, so it can stand
 * in the annotation.
 */
@Rest(rootUrl = BuildConfig.MOBILE_BACKEND_BASE_PATH + "/api/flagUser", converters = {MappingJackson2HttpMessageConverter.class}, requestFactory = DefaultRequestFactory.class)
public interface FlagUserClient {

    // Posts {"telefone":..,"mensagem":..} as JSON. Any response body is ignored.
    @Post("/")
    void flagUser(FlagUserModel flagUserModel);
}
