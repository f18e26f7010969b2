/*
 * Identifies a federation by a UUID, either random or parsed from text or bytes. Its hyphenated
 * text form serves as file name, JSON key and byte encoding, and fromString reads that form back.
 * fromString also accepts the 32-digit form without hyphens. Equality and hashing follow the
 * wrapped UUID alone.
 */
package io.miviVia.endpoint;

import java.io.Serializable;
import java.util.UUID;

public final class FederationID implements Serializable
    {
        public final UUID uuid;

        public FederationID()
            {
            this(UUID.randomUUID());
            }

        private FederationID(UUID uuid)
            {
            this.uuid = uuid;
            }

        /**
         * Orders by the lowercase hyphenated strings rather than UUID.compareTo, which compares
         * signed halves; a null argument counts as greater, so the result is true.
         */
        public boolean lessThanOrEqualTo(FederationID federationID)
            {
            if (federationID != null)
                {
                return this.uuid.toString().compareTo(federationID.uuid.toString()) <= 0;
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

        public byte[] toByteArray()
            {
            // Uses the platform default charset, matching the decoding in fromByteArray.
            return uuid.toString().getBytes();
            }

        public static FederationID fromByteArray(byte[] byteArray)
            {
            return fromString(new String(byteArray));
            }

        @Override
        public String toString()
            {
            return uuid.toString();
            }

        /**
         * @param uuid a UUID string, with hyphens or as the 32 hex digits of /etc/machine-id
         */
        public static FederationID fromString(String uuid)
            {
            // A 32-character string without hyphens gets them inserted at 8-4-4-4-12, so
            // 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef;
            // anything else goes to UUID.fromString unchanged, which throws on malformed input.
            if (uuid.length() == 32 && uuid.indexOf('-') < 0)
                {
                uuid = uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-" + uuid.substring(12, 16) + "-" + uuid.substring(16, 20) + "-" + uuid.substring(20);
                }
            return new FederationID(UUID.fromString(uuid));
            }

        @Override
        public int hashCode()
            {
            return uuid.hashCode();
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
            return uuid.equals(((FederationID)obj).uuid);
            }
    }
