package net.ralnera.vivo_chat.clients;

/**
 * Information about a phone number from the number look-up service.
 */
public class PhoneNumberInfo {
}
