/*
 * Declares the chat REST API as one interface. Each method's annotation gives the HTTP verb and a
 * URI template whose {name} placeholders are filled from parameters of the same name. The
 * remaining object parameter becomes the JSON request body. Most calls need the X-Session-Id
 * header, whose value must be stored through setHeader before calling them; updateAccount also
 * needs X-Store-id. Query strings use OData-style $filter, $top, $skip and $orderby options.
 */
package net.ralnera.vivo_chat.clients;

import java.util.List;
import java.util.UUID;

import net.ralnera.vivo_chat.models.Account;
import net.ralnera.vivo_chat.models.BlacklistAccountRoom;
import net.ralnera.vivo_chat.models.Category;
import net.ralnera.vivo_chat.models.Domain;
import net.ralnera.vivo_chat.models.MuteAccount;
import net.ralnera.vivo_chat.models.PrivateMessage;
import net.ralnera.vivo_chat.models.Profile;
import net.ralnera.vivo_chat.models.PublicMessage;
import net.ralnera.vivo_chat.models.Room;
import net.ralnera.vivo_chat.models.RoomMessage;
import net.ralnera.vivo_chat.models.Session;
import net.ralnera.vivo_chat.models.SessionRoom;

import org.androidannotations.annotations.rest.Accept;
import org.androidannotations.annotations.rest.Delete;
import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Put;
import org.androidannotations.annotations.rest.RequiresHeader;
import org.androidannotations.annotations.rest.Rest;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

/**
 * All calls share this root and the Jackson converter, so request bodies and decoded replies are
 * JSON.
 */
@Rest(rootUrl = "https://api.chat-host.example/v1", converters = {MappingJackson2HttpMessageConverter.class},
        requestFactory = DefaultRequestFactory.class)
public interface ChatClient {

    //******************************************* Domains ***************************************************

    @Accept("application/json")
    @Get("/domains")
    List<Domain> getDomains();

    //******************************************* Sessions ***************************************************

    @Get("/sessions/valid/{sessionId}")
    Boolean isValidSession(UUID sessionId);

    // Posts the Session as JSON and decodes the reply as a UUID. This call itself requires no
    // session header.
    @Accept("application/json")
    @Post("/sessions")
    UUID createSession(Session session);

    // Sends a DELETE with no id in the path, so only the X-Session-Id header identifies which
    // session ends.
    @Accept("application/json")
    @Delete("/sessions")
    @RequiresHeader("X-Session-Id")
    void closeSession();

    //******************************************* Accounts ***************************************************

    @Post("/accounts")
    Integer createAccount(Account account);

    // The path has no account id, so the server resolves the account from the X-Session-Id header
    // value.
    @Get("/me")
    @RequiresHeader({"X-Session-Id"})
    Account getAccountBySession();

    @Accept("application/json")
    @Get("/accounts/{idAccount}")
    @RequiresHeader({"X-Session-Id"})
    Account getAccount(int idAccount);

    // Requires both X-Session-Id and X-Store-id to have been stored through setHeader.
    @Put("/me")
    @RequiresHeader({"X-Session-Id", "X-Store-id"})
    void updateAccount(Account account);

    //******************************************* Profiles ***************************************************

    @Accept("application/json")
    @Get("/accounts/profiles/search?$filter=IdAccount eq {idAccount}")
    @RequiresHeader({"X-Session-Id"})
    List<Profile> getProfilesByIdAccount(int idAccount);

    // Writes to the caller's own profile via /me, with the Profile as the JSON body.
    @Put("/me/profiles")
    @RequiresHeader({"X-Session-Id"})
    void updateProfile(Profile userProfile);

    //******************************************* Categories ***************************************************

    @Accept("application/json")
    @Get("/categories")
    @RequiresHeader({"X-Session-Id"})
    List<Category> getCategories();

    // Selects children by parent id inside the $filter expression. For example, idCategoryParent 5
    // expands to $filter=IdCategoryParent eq 5.
    @Accept("application/json")
    @Get("/categories?$filter=IdCategoryParent eq {idCategoryParent}")
    @RequiresHeader({"X-Session-Id"})
    List<Category> getSubCategories(int idCategoryParent);

    // Paging: top is the page size and skip is how many items to pass over. For example, the third
    // page of 20 uses top=20 and skip=40.
    @Accept("application/json")
    @Get("/categories?$top={top}&$skip={skip}")
    @RequiresHeader({"X-Session-Id"})
    List<Category> getCategories(int top, int skip);

    // The filter is fixed in the path, so this call takes no parameters.
    @Accept("application/json")
    @Get("/categories?$filter=IsPersonal eq false")
    @RequiresHeader({"X-Session-Id"})
    List<Category> getNonPersonalCategories();

    //******************************************* Rooms ***************************************************

    @Accept("application/json")
    @Get("/rooms/{idRoom}")
    @RequiresHeader({"X-Session-Id"})
    Room getRoom(int idRoom);

    // Returns the newest rooms first by CreationDate. The capitalized placeholder IdAccountOwner
    // matches the parameter name exactly, which is how the value gets bound.
    @Accept("application/json")
    @Get("/rooms?$top={top}&$skip={skip}&$filter=IdAccountOwner eq {IdAccountOwner}&$orderby=CreationDate desc")
    @RequiresHeader({"X-Session-Id"})
    List<Room> getRoomsByIdAccount(int IdAccountOwner, int top, int skip);

    @Accept("application/json")
    @Get("/rooms?$top={top}&$skip={skip}&$filter=IdCategory eq {idCategory}")
    @RequiresHeader({"X-Session-Id"})
    List<Room> getRoomsByIdCategory(int idCategory, int top, int skip);

    // Like getRoomsByIdCategory but without $skip, so it returns only the first top rooms.
    @Accept("application/json")
    @Get("/rooms?$top={top}&$filter=IdCategory eq {idCategory}")
    @RequiresHeader({"X-Session-Id"})
    List<Room> getAllRoomsByIdCategory(int idCategory, int top);

    // The server's reply is decoded as an Integer, and the Room is the JSON body.
    @Post("/rooms/")
    @RequiresHeader({"X-Session-Id"})
    Integer createPersonalRoom(Room personalRoom);

    // idRoom fills the path, and the BlacklistAccountRoom is sent as the JSON body.
    @Post("/rooms/{idRoom}/banned-accounts")
    @RequiresHeader({"X-Session-Id"})
    void banAccount(int idRoom, BlacklistAccountRoom blackListAccountRoom);

    // Adds to the caller's muted list under /me; unMuteAccount removes entries from the same
    // collection by account id.
    @Post("/me/muted-accounts")
    @RequiresHeader({"X-Session-Id"})
    void muteAccount(MuteAccount muteAccount);

    @Delete("/me/muted-accounts/{idAccount}")
    @RequiresHeader({"X-Session-Id"})
    void unMuteAccount(int idAccount);

    //******************************************* Online accounts ***************************************************

    @Accept("application/json")
    @Get("/accounts/online/search?$filter=UserName eq '{userName}'")
    @RequiresHeader({"X-Session-Id"})
    List<Account> getOnlineAccounts(String userName);

    // Lists the accounts in the given room.
    @Accept("application/json")
    @Get("/rooms/{idRoom}/accounts")
    @RequiresHeader({"X-Session-Id"})
    List<Account> getOnlineAccountsByRoom(int idRoom);

    // Removes one account from a room's accounts collection, the same collection joinRoom posts to
    // and leaveRoom deletes from without an account id.
    @Delete("/rooms/{idRoom}/accounts/{idAccount}")
    @RequiresHeader({"X-Session-Id"})
    void kickAccount(int idRoom, int idAccount);

    //******************************************* Messages ***************************************************

    @Post("/rooms/{idRoom}/messages")
    @RequiresHeader({"X-Session-Id"})
    void sendRoomMessage(int idRoom, RoomMessage roomMessage);

    // A public message is addressed to one account but posted inside a room, so both ids appear in
    // the path.
    @Post("/rooms/{idRoom}/accounts/{idAccountDestination}/messages")
    @RequiresHeader({"X-Session-Id"})
    void sendPublicMessage(int idRoom, int idAccountDestination, PublicMessage publicMessage);

    // A private message needs only the destination account id, with no room.
    @Post("/accounts/{idAccount}/messages")
    @RequiresHeader({"X-Session-Id"})
    void sendPrivateMessage(int idAccount, PrivateMessage privateMessage);

    //******************************************* Room membership ***************************************************

    @Post("/rooms/{idRoom}/accounts")
    @RequiresHeader({"X-Session-Id"})
    void joinRoom(int idRoom, SessionRoom sessionRoom);

    // Mirrors joinRoom on the same path but names no account. The X-Session-Id header is what
    // distinguishes the caller.
    @Delete("/rooms/{idRoom}/accounts")
    @RequiresHeader({"X-Session-Id"})
    void leaveRoom(int idRoom);

    // Returns the value last stored with setHeader under this name.
    String getHeader(String name);

    // Stores a header value that later calls marked @RequiresHeader for that name send with their
    // requests.
    void setHeader(String name, String value);

}
