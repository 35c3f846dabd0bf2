package com.ellerel.pacs.gateway.plugin.dcm4chee2.exception;

/**
 * <p>
 * dcm4chee2 plugin error messages.
 * </p>
 */
public class Message
{
    /**
     * These are fixed message texts without placeholders. Changing a value changes every message
     * built from it.
     */
    public static final String OBJECT_NOT_FOUND = "Object not found";

    public static final String SOP_INSTANCE_FILE_NOT_FOUND = "SOP instance file not found";

    public static final String DAO_EXCEPTION = "DAO exception";


    /**
     * <p>
     * Private constructor with no arguments to prevent instantiation.
     * </p>
     */
    private Message()
    {
    }

}
