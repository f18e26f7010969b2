/*
 * Single-method callback that receives a Message and can be written as a lambda.
 */
package io.miviVia.message;

@FunctionalInterface
public interface MessageProcessor {

    void processMessage(Message message);

}
