/*
 * Wraps a REST chat API in Spring's RestTemplate. Each method builds an HttpEntity with headers
 * and sometimes a body, fills a map of named URI template variables, and calls exchange on rootUrl
 * plus a path. It then returns the body that Jackson parsed into a model or List_* type, or
 * returns nothing. The shared state is availableHeaders, filled through setHeader: most methods
 * copy its "X-Session-Id" entry into the request, so that entry must be stored before those calls.
 * isValidSession, getDomains, createAccount and createSession send no session header.
 */
package net.ralnera.vivo_chat.clients;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ralnera.vivo_chat.clients.java.util.List_Account;
import net.ralnera.vivo_chat.clients.java.util.List_Category;
import net.ralnera.vivo_chat.clients.java.util.List_Domain;
import net.ralnera.vivo_chat.clients.java.util.List_Profile;
import net.ralnera.vivo_chat.clients.java.util.List_Room;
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

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

public final class ChatClient_ implements ChatClient {

	/**
	 * Holds caller-supplied header values keyed by exact, case-sensitive name; the methods here
	 * read only "X-Session-Id" and "X-Store-id", and a key that was never set is read back as null
	 * and passed on to the request headers.
	 */
	private HashMap<String, String> availableHeaders = new HashMap<>();
	
	/** URL to the root of the API we're connecting the client to. */
	private String rootUrl = "https://api.messaging.example/v1";
	
	/** {@link RestTemplate} that we use for making requests. */
	private RestTemplate restTemplate = new RestTemplate();
	
	/**
	 * Appends the Jackson converter so JSON bodies map to and from the model classes; because it
	 * is added after RestTemplate's default converters, those defaults are tried first for any
	 * type they can handle.
	 */
	public ChatClient_(Context ctx) {
		// Add the Jackson Spring message converter.
		restTemplate.getMessageConverters().add(
				new org.springframework.http.converter.json.MappingJackson2HttpMessageConverter());
		// Replaces the default request factory so every call made through this template uses
		// DefaultRequestFactory's read timeout.
		restTemplate.setRequestFactory(new DefaultRequestFactory());
	}
	
	
	@Override
	public String getHeader(final String name) {
		// Returns null for a name that setHeader never stored.
		return availableHeaders.get(name);
	}

	@Override
	public void setHeader(final String name, final String value) {
		// A second call with the same name overwrites the first value, so the most recent session
		// id is the one later requests send.
		availableHeaders.put(name, value);
	}
	
	@Override
	public List<Room> getAllRoomsByIdCategory(int idCategory, int top) {
		HttpHeaders headers = new HttpHeaders();
		// Asks the server for JSON so the Jackson converter can read the reply.
		headers.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
		// Copies the stored session id into this request only; later changes through setHeader
		// affect later calls, not this one.
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<Object> requestEntity = new HttpEntity<>(headers);

		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("top", top);
		uriVariables.put("idCategory", idCategory);
		
		return restTemplate.exchange(rootUrl.concat("/rooms?$top={top}&$filter=IdCategory eq {idCategory}"), HttpMethod.GET, requestEntity,
				List_Room.class, uriVariables).getBody();
	}
	
	@Override
	public List<Category> getNonPersonalCategories() {
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<Object> requestEntity = new HttpEntity<>(headers);
		
		return restTemplate.exchange(rootUrl.concat("/categories?$filter=IsPersonal eq false"), HttpMethod.GET, requestEntity,
				List_Category.class).getBody();
	}

	@Override
	public Account getAccount(int idAccount) {
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<Object> requestEntity = new HttpEntity<>(headers);

		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("idAccount", idAccount);		
		
		// For idAccount=42 the request goes to /accounts/42.
		return restTemplate.exchange(rootUrl.concat("/accounts/{idAccount}"), HttpMethod.GET, requestEntity,
				Account.class, uriVariables).getBody();
	}
	
	@Override
	public Account getAccountBySession() {
		
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<Object> requestEntity = new HttpEntity<>(headers);

		return restTemplate.exchange(rootUrl.concat("/me"), HttpMethod.GET, requestEntity,
				Account.class).getBody();
	}

	@Override
	public List<Category> getCategories() {
		
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<Object> requestEntity = new HttpEntity<>(headers);

		return restTemplate.exchange(rootUrl.concat("/categories"), HttpMethod.GET, requestEntity,
				List_Category.class).getBody();
	}

	@Override
	public List<Category> getSubCategories(int idCategoryParent) {
		
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<Object> requestEntity = new HttpEntity<>(headers);
		
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("idCategoryParent", idCategoryParent);
	
		return restTemplate.exchange(rootUrl.concat("/categories?$filter=IdCategoryParent eq {idCategoryParent}"), HttpMethod.GET, requestEntity,
				List_Category.class, uriVariables).getBody();
	}

	@Override
	public List<Account> getOnlineAccountsByRoom(int idRoom) {
		
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<Object> requestEntity = new HttpEntity<>(headers);
		
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("idRoom", idRoom);
	
		return restTemplate.exchange(rootUrl.concat("/rooms/{idRoom}/accounts"), HttpMethod.GET, requestEntity,
				List_Account.class, uriVariables).getBody();
	}
	
	@Override
	public List<Account> getOnlineAccounts (String userName) {
		
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<Object> requestEntity = new HttpEntity<>(headers);
		
		Map<String, Object> uriVariables = new HashMap<>();
		// Single quotes are doubled so the name stays inside the quoted filter literal.
		uriVariables.put("userName", userName == null ? null : userName.replace("'", "''"));
	
		return restTemplate.exchange(rootUrl.concat("/accounts/online/search?$filter=UserName eq '{userName}'"), HttpMethod.GET, requestEntity,
				List_Account.class, uriVariables).getBody();
	}
	
	@Override
	public List<Room> getRoomsByIdCategory(int idCategory, int top, int skip) {
		
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<Object> requestEntity = new HttpEntity<>(headers);
		
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("top", top);
		uriVariables.put("skip", skip);
		uriVariables.put("idCategory", idCategory);
	
		return restTemplate.exchange(rootUrl.concat("/rooms?$top={top}&$skip={skip}&$filter=IdCategory eq {idCategory}"), HttpMethod.GET, requestEntity,
				List_Room.class, uriVariables).getBody();
	}

	@Override
	public List<Profile> getProfilesByIdAccount(int idAccount) {
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<Object> requestEntity = new HttpEntity<>(headers);
		
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("idAccount", idAccount);
		
		return restTemplate.exchange(rootUrl.concat("/accounts/profiles/search?$filter=IdAccount eq {idAccount}"), HttpMethod.GET, requestEntity,
				List_Profile.class, uriVariables).getBody();
	}

	
	@Override
	public Room getRoom(int idRoom) {
		
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<Object> requestEntity = new HttpEntity<>(headers);
		
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("idRoom", idRoom);
	
		return restTemplate.exchange(rootUrl.concat("/rooms/{idRoom}"), HttpMethod.GET, requestEntity,
				Room.class, uriVariables).getBody();
	}
	
	@Override
	public List<Category> getCategories(int top,int skip) {
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<Object> requestEntity = new HttpEntity<>(headers);
		
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("top", top);
		uriVariables.put("skip", skip);
		
		return restTemplate.exchange(rootUrl.concat("/categories?$top={top}&$skip={skip}"), HttpMethod.GET, requestEntity,
				List_Category.class, uriVariables).getBody();
	}
	
	@Override
	public Boolean isValidSession(UUID sessionId) {
		
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("sessionId", sessionId);
	
		return restTemplate.exchange(rootUrl.concat("/sessions/valid/{sessionId}"), HttpMethod.GET, null, Boolean.class, uriVariables).getBody();
	}
	
	
	@Override
	public List<Domain> getDomains() {
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
		HttpEntity<Object> requestEntity = new HttpEntity<>(headers);

		return restTemplate.exchange(rootUrl.concat("/domains"), HttpMethod.GET, requestEntity,
				List_Domain.class).getBody();
	}

	@Override
	public List<Room> getRoomsByIdAccount(int IdAccountOwner, int top, int skip) {
		
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<Object> requestEntity = new HttpEntity<>(headers);
		
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("top", top);
		uriVariables.put("IdAccountOwner", IdAccountOwner);
		uriVariables.put("skip", skip);
	
		return restTemplate.exchange(rootUrl.concat("/rooms?$top={top}&$skip={skip}&$filter=IdAccountOwner eq {IdAccountOwner}&$orderby=CreationDate desc"), HttpMethod.GET, requestEntity,
				List_Room.class, uriVariables).getBody();
	}
	
	@Override
	public Integer createAccount(Account account) {
		
		HttpEntity<Account> requestEntity = new HttpEntity<>(account);

		return restTemplate.exchange(rootUrl.concat("/accounts"), HttpMethod.POST, requestEntity,
				Integer.class).getBody();
	}
	
	@Override
	public void joinRoom(int idRoom, SessionRoom sessionRoom) {
		
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<SessionRoom> requestEntity = new HttpEntity<>(sessionRoom, headers);
		
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("idRoom", idRoom);

		restTemplate.exchange(rootUrl.concat("/rooms/{idRoom}/accounts"), HttpMethod.POST, requestEntity,
				null, uriVariables);
	}
	
	@Override
	public void muteAccount(MuteAccount muteAccount) {
		
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<MuteAccount> requestEntity = new HttpEntity<>(muteAccount, headers);
		
		restTemplate.exchange(rootUrl.concat("/me/muted-accounts"), HttpMethod.POST, requestEntity,
				null);
	}

	@Override
	public void banAccount(int idRoom,BlacklistAccountRoom blacklistAccountRoom) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<BlacklistAccountRoom> requestEntity = new HttpEntity<>(blacklistAccountRoom, headers);
		
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("idRoom", idRoom);
		
		restTemplate.exchange(rootUrl.concat("/rooms/{idRoom}/banned-accounts"), HttpMethod.POST, requestEntity,
				null, uriVariables);
	}
	
	@Override
	public UUID createSession(Session session) {
		
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
		HttpEntity<Session> requestEntity = new HttpEntity<Session>(session, headers);
		
		return restTemplate.exchange(rootUrl.concat("/sessions"), HttpMethod.POST, requestEntity,
				UUID.class).getBody();
	}
	
	@Override
	public Integer createPersonalRoom(Room room) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<Room> requestEntity = new HttpEntity<Room>(room, headers);
		
		return restTemplate.exchange(rootUrl.concat("/rooms/"), HttpMethod.POST, requestEntity,
				Integer.class).getBody();
	}

	@Override
	public void sendRoomMessage(int idRoom,RoomMessage roomMessage) {

		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<RoomMessage> requestEntity = new HttpEntity<RoomMessage>(roomMessage,headers);
		
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("idRoom", idRoom);
		
		restTemplate.exchange(rootUrl.concat("/rooms/{idRoom}/messages"), HttpMethod.POST, requestEntity, null, uriVariables);
	}

	@Override
	public void sendPublicMessage(int idRoom, int idAccountDestination,PublicMessage publicMessage) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<PublicMessage> requestEntity = new HttpEntity<PublicMessage>(publicMessage,headers);
		
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("idRoom", idRoom);
		uriVariables.put("idAccountDestination", idAccountDestination);
		
		restTemplate.exchange(rootUrl.concat("/rooms/{idRoom}/accounts/{idAccountDestination}/messages"), HttpMethod.POST, requestEntity, null, uriVariables);
	}
	
	@Override
	public void sendPrivateMessage(int idAccount,PrivateMessage privateMessage) {
		
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<PrivateMessage> requestEntity = new HttpEntity<PrivateMessage>(privateMessage,headers);
		
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("idAccount", idAccount);
		
		restTemplate.exchange(rootUrl.concat("/accounts/{idAccount}/messages"), HttpMethod.POST, requestEntity, null, uriVariables);
	}
	
	@Override
	public void updateAccount(Account account) {
		
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		headers.set("X-Store-id", availableHeaders.get("X-Store-id"));
		HttpEntity<Account> requestEntity = new HttpEntity<>(account, headers);
		
		restTemplate.exchange(rootUrl.concat("/me"), HttpMethod.PUT, requestEntity,
				null);
	}
	
	@Override
	public void updateProfile(Profile profile) {
		
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<Profile> requestEntity = new HttpEntity<>(profile, headers);
		
		restTemplate.exchange(rootUrl.concat("/me/profiles"), HttpMethod.PUT, requestEntity,
				null);
	}
	
	@Override
	public void closeSession() {
		
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<Object> requestEntity = new HttpEntity<>(headers);
		
		restTemplate.exchange(rootUrl.concat("/sessions"), HttpMethod.DELETE, requestEntity,
				null);
	}
	
	@Override
	public void kickAccount(int idRoom, int idAccount) {
		
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<Object> requestEntity = new HttpEntity<>(headers);
		
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("idAccount", idAccount);
		uriVariables.put("idRoom", idRoom);
		
		restTemplate.exchange(rootUrl.concat("/rooms/{idRoom}/accounts/{idAccount}"), HttpMethod.DELETE, requestEntity,
				null,uriVariables);
	}
	
	@Override
	public void unMuteAccount(int idAccount) {
		
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<Object> requestEntity = new HttpEntity<>(headers);
		
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("idAccount", idAccount);
		
		restTemplate.exchange(rootUrl.concat("/me/muted-accounts/{idAccount}"), HttpMethod.DELETE, requestEntity,
				null, uriVariables);
		
	}

	@Override
	public void leaveRoom(int idRoom) {
		
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Session-Id", availableHeaders.get("X-Session-Id"));
		HttpEntity<Object> requestEntity = new HttpEntity<>(headers);
		
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("idRoom", idRoom);
		
		restTemplate.exchange(rootUrl.concat("/rooms/{idRoom}/accounts"), HttpMethod.DELETE, requestEntity,
				null, uriVariables);
	}

}
