package io.miviVia.endpoint;

import io.miviVia.common.RemoteCommandResult;

public interface RemoteCommandListener
    {
        /**
         * @param commandLine the remote command to process
         * @return RemoteCommandResult.notProcessed() to leave the command to the next listener, otherwise the result to send back
         */
        RemoteCommandResult processRemoteCommand(String commandLine);
    }
