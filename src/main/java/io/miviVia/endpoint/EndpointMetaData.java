/*
 * Keeps per-counterparty statistics for an endpoint: first-association and last-connection times,
 * packet and message counters with the time of the latest of each, a mute flag and two decision
 * policies. toJSON and fromJSON round-trip these under one-letter keys. setEndpointID looks up the
 * counterparty and records whether it is a human or a thing. That flag decides whether the
 * connection, message and reset updates push this object to EndpointFactory.updateMetaData; packet
 * increments never push.
 */
package io.miviVia.endpoint;

import io.miviVia.MiviVia;
import io.miviVia.json.JSONObject;
import io.miviVia.vortex.agents.DecisionPolicy;

public final class EndpointMetaData
    {
        private static final String MUTED = "a";
        private static final String WHEN_FIRST_ASSOCIATED = "b";
        private static final String WHEN_LAST_CONNECTED = "c";
        private static final String TOTAL_CONVERSATIONS = "d";
        private static final String TOTAL_PACKETS_RX = "e";
        private static final String TOTAL_PACKETS_TX = "f";
        private static final String LAST_TIME_I_RECEIVED_A_PACKET = "g";
        private static final String LAST_TIME_I_SENT_A_PACKET = "h";

        private static final String TAG_JOURNAL = "i";

        private static final String TOTAL_MESSAGES_RX = "j";
        private static final String TOTAL_MESSAGES_TX = "k";
        private static final String LAST_TIME_I_RECEIVED_A_MESSAGE = "l";
        private static final String LAST_TIME_I_SENT_A_MESSAGE = "m";
        private static final String CONNECTION_DECISION_POLICY = "n";
        private static final String CONVERSATION_DECISION_POLICY = "o";

        /**
         * Set when the object is built, so fromJSON input lacking this key reports the decoding
         * time instead.
         */
        public long whenFirstAssociated = MiviVia.getSystemCurrentTimeMillis();
        public long whenLastConnected = 0L;
        public boolean muted;
        public long totalConversations = 0L;
        public long totalPacketsSent = 0L;
        public long totalPacketsReceived = 0L;
        public long lastTimeIReceivedAPacket = 0L;
        public long lastTimeISentAPacket = 0L;
        public long totalMessagesSent = 0L;
        public long totalMessagesReceived = 0L;
        public long lastTimeIReceivedAMessage = 0L;
        public long lastTimeISentAMessage = 0L;
        /**
         * Neither this id nor the human-or-thing flag is written by toJSON, so a decoded object
         * has a null id and a false flag until setEndpointID runs.
         */
        public EndpointID counterPartyID;
        private boolean counterPartyIsAHumanOrThing;
        /**
         * These defaults stay in place when the policy keys are missing or hold names that
         * DecisionPolicy does not define.
         */
        public DecisionPolicy connectionDecisionPolicy = DecisionPolicy.user;
        public DecisionPolicy conversationDecisionPolicy = DecisionPolicy.autonomic;

        /**
         *  This is a snapshot of the endpoint meta data.
         * @return JSON snapshot of the meta data as it exists *NOW*
         */
        public JSONObject toJSON()
            {
            JSONObject result = new JSONObject();
            result.put(WHEN_FIRST_ASSOCIATED, whenFirstAssociated);
            result.put(WHEN_LAST_CONNECTED, whenLastConnected);
            result.put(TOTAL_CONVERSATIONS, totalConversations);
            result.put(MUTED, muted);

            result.put(TOTAL_PACKETS_TX, totalPacketsSent);
            result.put(TOTAL_PACKETS_RX, totalPacketsReceived);
            result.put(LAST_TIME_I_RECEIVED_A_PACKET, lastTimeIReceivedAPacket);
            result.put(LAST_TIME_I_SENT_A_PACKET, lastTimeISentAPacket);

            result.put(TOTAL_MESSAGES_TX, totalMessagesSent);
            result.put(TOTAL_MESSAGES_RX, totalMessagesReceived);
            result.put(LAST_TIME_I_RECEIVED_A_MESSAGE, lastTimeIReceivedAMessage);
            result.put(LAST_TIME_I_SENT_A_MESSAGE, lastTimeISentAMessage);

            // Policies are stored by enum name so that valueOf can restore them when decoding.
            result.put(CONNECTION_DECISION_POLICY, connectionDecisionPolicy.name());
            result.put(CONVERSATION_DECISION_POLICY, conversationDecisionPolicy.name());

            return result;
            }

        /**
         * Starts from a default object and overwrites only the keys present; unknown keys are
         * ignored.
         */
        public static EndpointMetaData fromJSON(JSONObject json)
            {
            EndpointMetaData result = new EndpointMetaData();
            json.keySet().forEach(key -> {
                switch (key)
                    {
                    case WHEN_FIRST_ASSOCIATED:
                        result.whenFirstAssociated = json.getLong(key);
                        break;
                    case WHEN_LAST_CONNECTED:
                        result.whenLastConnected = json.getLong(key);
                        break;
                    case MUTED:
                        result.muted = json.getBoolean(key);
                        break;
                    case TOTAL_CONVERSATIONS:
                        result.totalConversations = json.getLong(key);
                        break;
                    case TOTAL_PACKETS_TX:
                        result.totalPacketsSent = json.getLong(key);
                        break;
                    case TOTAL_PACKETS_RX:
                        result.totalPacketsReceived = json.getLong(key);
                        break;
                    case LAST_TIME_I_SENT_A_PACKET:
                        result.lastTimeISentAPacket = json.getLong(key);
                        break;
                    case LAST_TIME_I_RECEIVED_A_PACKET:
                        result.lastTimeIReceivedAPacket = json.getLong(key);
                        break;
                    case TOTAL_MESSAGES_TX:
                        result.totalMessagesSent = json.getLong(key);
                        break;
                    case TOTAL_MESSAGES_RX:
                        result.totalMessagesReceived = json.getLong(key);
                        break;
                    case LAST_TIME_I_SENT_A_MESSAGE:
                        result.lastTimeISentAMessage = json.getLong(key);
                        break;
                    case LAST_TIME_I_RECEIVED_A_MESSAGE:
                        result.lastTimeIReceivedAMessage = json.getLong(key);
                        break;
                    case CONNECTION_DECISION_POLICY:
                        // A bad or unknown policy name is swallowed here, which keeps the default
                        // instead of failing the whole decode.
                        try
                            {
                            result.connectionDecisionPolicy = DecisionPolicy.valueOf(json.getString(key));
                            }
                        catch (Exception e)
                            {
                            }
                        break;
                    case CONVERSATION_DECISION_POLICY:
                        try
                            {
                            result.conversationDecisionPolicy = DecisionPolicy.valueOf(json.getString(key));
                            }
                        catch (Exception e)
                            {
                            }
                        break;
                    }
                });
            return result;
            }

        /**
         * Stores the id and, when EndpointFactory knows the endpoint, recomputes the flag; if the
         * lookup returns null, the flag keeps its previous value.
         */
        public void setEndpointID(EndpointID counterPartyID)
            {
            this.counterPartyID = counterPartyID;
            Endpoint endpoint = EndpointFactory.getEndpoint(counterPartyID);
            if (endpoint != null)
                {
                counterPartyIsAHumanOrThing = (endpoint.isHuman() || endpoint.isThing());
                }
            }

        /**
         * Updates the counter and its timestamp in memory only; unlike the message counters, it
         * never calls updateMetaData.
         */
        public void incrementTotalPacketsSent()
            {
            ++totalPacketsSent;
            lastTimeISentAPacket = MiviVia.getSystemCurrentTimeMillis();
            }

        public void incrementTotalPacketsReceived()
            {
            ++totalPacketsReceived;
            lastTimeIReceivedAPacket = MiviVia.getSystemCurrentTimeMillis();
            }

        /**
         * The push to EndpointFactory.updateMetaData happens only for human or thing
         * counterparties, as set by setEndpointID.
         */
        public void setLastConnected()
            {
            whenLastConnected = MiviVia.getSystemCurrentTimeMillis();
            if (counterPartyIsAHumanOrThing)
                {
                EndpointFactory.updateMetaData(this);
                }
            }

        /**
         * Each call both counts and stamps the current time, so lastTimeISentAMessage reflects the
         * latest send.
         */
        public void incrementTotalMessagesSent()
            {
            ++totalMessagesSent;
            lastTimeISentAMessage = MiviVia.getSystemCurrentTimeMillis();
            if (counterPartyIsAHumanOrThing)
                {
                EndpointFactory.updateMetaData(this);
                }
            }

        public void incrementTotalMessagesReceived()
            {
            ++totalMessagesReceived;
            lastTimeIReceivedAMessage = MiviVia.getSystemCurrentTimeMillis();
            if (counterPartyIsAHumanOrThing)
                {
                EndpointFactory.updateMetaData(this);
                }
            }

        /**
         * Adds delta in one step, so 5 received plus a delta of 3 gives 8, and stamps the time
         * once however large delta is.
         */
        public void incrementTotalMessagesReceivedBy(long delta)
            {
            totalMessagesReceived += delta;
            lastTimeIReceivedAMessage = MiviVia.getSystemCurrentTimeMillis();
            if (counterPartyIsAHumanOrThing)
                {
                EndpointFactory.updateMetaData(this);
                }
            }

        /**
         * Resets only the two packet counters; packet timestamps and all message counters keep
         * their values.
         */
        public void clearNetworkStatistics()
            {
            totalPacketsReceived = 0L;
            totalPacketsSent = 0L;
            if (counterPartyIsAHumanOrThing)
                {
                EndpointFactory.updateMetaData(this);
                }
            }

        public long getWhenFirstAssociated()
            {
            return whenFirstAssociated;
            }

        public long getWhenLastConnected()
            {
            return whenLastConnected;
            }

        public boolean isMuted()
            {
            return muted;
            }

        public long getTotalConversations()
            {
            return totalConversations;
            }

        public long getTotalMessagesSent()
            {
            return totalMessagesSent;
            }

        public long getTotalMessagesReceived()
            {
            return totalMessagesReceived;
            }

        public long getLastTimeIReceivedAMessage()
            {
            return lastTimeIReceivedAMessage;
            }

        public long getLastTimeISentAMessage()
            {
            return lastTimeISentAMessage;
            }

        public long getTotalPacketsSent()
            {
            return totalPacketsSent;
            }

        public long getTotalPacketsReceived()
            {
            return totalPacketsReceived;
            }

        public long getLastTimeIReceivedAPacket()
            {
            return lastTimeIReceivedAPacket;
            }

        public long getLastTimeISentAPacket()
            {
            return lastTimeISentAPacket;
            }

        public EndpointID getCounterPartyID()
            {
            return counterPartyID;
            }

        public boolean isCounterPartyIsAHumanOrThing()
            {
            return counterPartyIsAHumanOrThing;
            }

        public DecisionPolicy getConnectionDecisionPolicy()
            {
            return connectionDecisionPolicy;
            }

        public DecisionPolicy getConversationDecisionPolicy()
            {
            return conversationDecisionPolicy;
            }

        /**
         * Renders the same snapshot as toJSON, so the counterparty id and flag do not appear.
         */
        @Override
        public String toString()
            {
            return toJSON().toString(0);
            }
    }
