/*
 * Concrete envelope type whose payload is Media.
 */
package net.ralnera.vivo_chat.mediabucket;

public class MediaBasic extends Basic<Media> {
}
