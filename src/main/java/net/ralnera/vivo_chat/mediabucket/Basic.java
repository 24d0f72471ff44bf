/*
 * Response envelope with a payload, status and success flag.
 */
package net.ralnera.vivo_chat.mediabucket;

public class Basic<T> {
    public T data;

    public Integer status;

    public Boolean success;
}
