/*
 * Firebase entity at the child path operation. It holds an operating flag stored as a string, plus
 * a current title and message and separate variants of each for the on and off states. All fields
 * have public getters and setters, so Firebase can read and write each one.
 */
package com.telvono.parkeasy_android.firebase_database.firebase_child_entity;

import com.google.firebase.database.Exclude;
import com.telvono.parkeasy_android.utils.Regex;

/**
 * This class is the firebase object representation of the operating state,
 * with the titles and messages for when it is on or off
 */
public class OperationEntity extends FirebaseEntity {
    /**
     * Public and static, so every instance and caller shares this same array as the path.
     */
    @Exclude
    public static final String[] firebaseChild = new String[]{"operation"};

    /**
     * Raw stored flag; getOperatingState turns it into a boolean.
     */
    private String Operating;
    private String Message;
    private String Title;
    private String OnTitle;
    private String OffTitle;
    private String OnMessage;
    private String OffMessage;

    public String getTitle() {
        return Title;
    }

    public String getOperating() {
        return Operating;
    }

    public String getMessage() {
        return Message;
    }

    public String getOnTitle() {
        return OnTitle;
    }

    public String getOffTitle() {
        return OffTitle;
    }

    public String getOnMessage() {
        return OnMessage;
    }

    public String getOffMessage() {
        return OffMessage;
    }

    public void setOperating(String operating) {
        Operating = operating;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public void setOnTitle(String onTitle) {
        OnTitle = onTitle;
    }

    public void setOffTitle(String offTitle) {
        OffTitle = offTitle;
    }

    public void setOnMessage(String onMessage) {
        OnMessage = onMessage;
    }

    public void setOffMessage(String offMessage) {
        OffMessage = offMessage;
    }

    @Exclude
    public boolean getOperatingState() {
        if (Operating == null)
            return false;
        return Regex.stringToBoolean(Operating);
    }

    @Exclude
    @Override
    public String[] getFirebaseChild() {
        return firebaseChild;
    }
}
