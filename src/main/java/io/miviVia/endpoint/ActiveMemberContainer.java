/*
 * Pairs an endpoint with a long time value; the empty constructor leaves them null and zero.
 */
package io.miviVia.endpoint;

class ActiveMemberContainer
    {
        long time;
        Endpoint endpoint;

        public ActiveMemberContainer()
            {
            }

        public ActiveMemberContainer(Endpoint endpoint, long time)
            {
            this.endpoint = endpoint;
            this.time = time;
            }
    }
