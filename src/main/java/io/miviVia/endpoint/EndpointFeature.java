/*
 * Names optional capabilities an endpoint may offer, each a plain flag with no attached data.
 */
package io.miviVia.endpoint;

public enum EndpointFeature
    {
        passwordRecoveryProvider,
        preventsScreenCapture,
        backupProvider,
        secureVideo,
        secureAudio,
        secureKeyboard,
        starDrop,
        archiver,
        communities,
        noCompression,
    }
