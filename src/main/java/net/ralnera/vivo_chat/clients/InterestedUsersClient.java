package net.ralnera.vivo_chat.clients;

import net.ralnera.vivo_chat.ApiEndpoints;
import net.ralnera.vivo_chat.models.Suggestion;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Rest;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

@Rest(rootUrl = ApiEndpoints.INTERESTED_NUMBERS, converters = {MappingJackson2HttpMessageConverter.class}, requestFactory = DefaultRequestFactory.class)
public interface InterestedUsersClient {

    // Records a number whose carrier can't use the app yet. Any response body is ignored.
    @Get("/GetSaveInterestedNumber?phoneNumber={phoneNumber}&carrierId={carrierId}")
    void GetSaveInterestedNumber(String phoneNumber, String carrierId);

    // Sends the user's feedback from the talk-to-us screen.
    @Post("/SaveUsersSuggestion")
    ResponseEntity<String> SaveUsersSuggestion(Suggestion suggestion);
}
