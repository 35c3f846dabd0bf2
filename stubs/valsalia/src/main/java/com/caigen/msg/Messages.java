package com.caigen.msg;

/** Stand-in for the driver base's message context, which the driver hands to each connection. */
public class Messages {
}
