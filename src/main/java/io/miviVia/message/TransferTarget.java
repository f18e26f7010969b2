/*
 * Forms a finished transfer can take, passed to transferComplete.
 */
package io.miviVia.message;

public enum TransferTarget
{
    byteArray,
    file,
    miviVia,
    randomAccess
}
