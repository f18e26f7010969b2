/*
 * Identifies an endpoint by a UUID that is created at random or restored from a string or byte
 * array. The UUID's text also serves as a file name. Like VaultNodeID, it gets a local numeric id
 * through Utils and frees it in finalize.
 */
package io.miviVia.endpoint;

import io.miviVia.utils.Utils;

import java.io.Serializable;
import java.util.UUID;

public final class EndpointID implements Serializable
    {
        public final UUID uuid;

        public EndpointID()
            {
            this(UUID.randomUUID());
            }

        private EndpointID(UUID uuid)
            {
            this.uuid = uuid;
            }

        public long getLocalID()
            {
            return Utils.getLocalID(uuid);
            }

        /**
         * Orders ids by the text of their UUIDs, not by UUID.compareTo. A null argument counts as
         * larger, so the result is true.
         */
        public boolean lessThanOrEqualTo(EndpointID endpointID)
            {
            if (endpointID != null)
                {
                return this.uuid.toString().compareTo(endpointID.uuid.toString()) <= 0;
                }
            else
                {
                return true;
                }
            }

        public String getFileName()
            {
            return uuid.toString();
            }

        /**
         * Encodes the UUID's string form with the platform default charset, and fromByteArray
         * decodes it the same way.
         */
        public byte[] toByteArray()
            {
            return uuid.toString().getBytes();
            }

        public static EndpointID fromByteArray(byte[] byteArray)
            {
            return fromString(new String(byteArray));
            }

        @Override
        public String toString()
            {
            return uuid.toString();
            }

        public static EndpointID fromString(String uuid)
            {
            return new EndpointID(UUID.fromString(uuid));
            }

        @Override
        public int hashCode()
            {
            return uuid.hashCode();
            }

        /**
         * Frees the local id first; any Throwable from super.finalize is swallowed, so this method
         * declares no exception.
         */
        @Override
        public void finalize()
            {
            Utils.freeLocalID(uuid);
            try
                {
                super.finalize();
                }
            catch (Throwable throwable)
                {
                }
            }

        @Override
        public boolean equals(Object obj)
            {
            if (this == obj)
                {
                return true;
                }
            if (obj == null)
                {
                return false;
                }
            if (getClass() != obj.getClass())
                {
                return false;
                }
            return uuid.equals(((EndpointID)obj).uuid);
            }
    }
