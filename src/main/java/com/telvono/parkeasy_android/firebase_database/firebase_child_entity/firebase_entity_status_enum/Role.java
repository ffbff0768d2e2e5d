/*
 * Declares two constants, PARKER and LEAVER, whose toString is the default constant name.
 */
package com.telvono.parkeasy_android.firebase_database.firebase_child_entity.firebase_entity_status_enum;

public enum  Role {
    PARKER,
    LEAVER;

}
