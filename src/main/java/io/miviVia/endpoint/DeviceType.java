/*
 * Lists the kinds of device an endpoint can report, from general computers through household
 * connected devices to node roles at the end. Constant names are lowercase, so valueOf lookups
 * must match that case exactly.
 */
package io.miviVia.endpoint;

public enum DeviceType
    {
        unknown,
        phone,
        tablet,
        desktop,
            server,
            laptop,
        watch,
        tv,
        car,

        //
        // IOT
        //
        lightSwitch,
        light,
        thermostat,
        videoDoorbell,
        lock,
        fireAlarm,
        securityCamera,
        digitalPicture,
        digitalSpeaker,
        electricalOutlet,
        videoDisplay,

        ////////////////////////////////
        // MiviVia Types only below //
        ////////////////////////////////
        mcp,
        replicator,
        directory,
        community,
        pty,
        tty,
        admin
    }
