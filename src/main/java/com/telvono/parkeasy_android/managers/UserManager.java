/*
 * Process-wide registry that creates one User per AuthSession and returns that same User for later
 * lookups of the session. The single instance keeps the Context from the first getInstance call,
 * ignores the context passed to later calls, and gives that first context to every User it builds.
 */
package com.telvono.parkeasy_android.managers;

import android.content.Context;

import com.telvono.parkeasy_android.authentication.AuthSession;

import java.util.HashMap;
import java.util.Map;

public class UserManager {

    private static UserManager singleton;
    private Context context;

    private static final String TAG = "UserManager";
    /**
     * Looked up through AuthSession's equals and hashCode; entries are only added here and never
     * removed.
     */
    private Map<AuthSession, User> userList;

    private UserManager(Context context) {
        this.context = context;
        userList = new HashMap<>();
    }

    public static UserManager getInstance(Context context) {
        if(singleton == null){
            synchronized (UserManager.class){
                if(singleton == null){
                    singleton = new UserManager(context);
                }
            }
        }
        return singleton;
    }

    public User getUser(AuthSession authSession) {
        if(userList.containsKey(authSession)) {
            return userList.get(authSession);
        } else {
            User user = new User(context, authSession);
            userList.put(authSession, user);
            return user;
        }
    }

}
