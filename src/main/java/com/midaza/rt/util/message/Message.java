package com.midaza.rt.util.message;

/**
 * <p>
 * The interface of a message traveling between {@link MessageSource} and
 * {@link MessageSink}. All objects that ought to be send between different
 * message sources and/or message sinks with the help of {@link Messenger}s must
 * implement this interface.
 * </p>
 * 
 * 
 */
public interface Message {

}
