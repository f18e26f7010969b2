/*
 * Wraps a UUID as a vault node's identity. The UUID is either freshly random or parsed back from
 * its string form. Utils maps it to a local numeric id, which is released when the object is
 * finalized.
 */
package io.miviVia.conversation;

import io.miviVia.utils.Utils;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

public final class VaultNodeID implements Serializable
    {
        private final UUID uuid;

        public VaultNodeID()
            {
            this(UUID.randomUUID());
            }

        private VaultNodeID(UUID uuid)
            {
            this.uuid = uuid;
            }

        public long getLocalID()
            {
            return Utils.getLocalID(uuid);
            }

        @Override
        public void finalize() throws Throwable
            {
            Utils.freeLocalID(uuid);
            super.finalize();
            }

        @Override
        public String toString()
            {
            return uuid.toString();
            }

        /**
         * UUID.fromString throws IllegalArgumentException for text that is not a UUID.
         */
        public static VaultNodeID fromString(String uuid)
            {
            return new VaultNodeID(UUID.fromString(uuid));
            }

        @Override
        public int hashCode()
            {
            // Yields 43 * 5 + uuid.hashCode(), which stays consistent with equals because both
            // look only at the uuid.
            int hash = 5;
            hash = 43 * hash + Objects.hashCode(this.uuid);
            return hash;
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
            final VaultNodeID other = (VaultNodeID) obj;
            return this.uuid.equals(other.uuid);
            }
    }
