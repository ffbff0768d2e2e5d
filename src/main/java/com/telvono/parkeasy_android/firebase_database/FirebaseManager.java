package com.telvono.parkeasy_android.firebase_database;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.telvono.parkeasy_android.firebase_database.firebase_child_entity.FirebaseEntity;
import com.telvono.parkeasy_android.generic_class_interface.GenericPair;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton class to maintain the firebase server connection
 * so that just one connection is kept running
 */
public class FirebaseManager implements FirebaseAuth.AuthStateListener {
    public static final String FIREBASE_URL = "https://carpark-db.example/";

    static FirebaseManager singleton;
    AuthResult firebasAuthResult;
    boolean isAuthenticated = false;
    Context context;
    FirebaseAuth auth;
    FirebaseDatabase firebaseDatabase;
    Map<GenericPair<String[], Class<? extends FirebaseEntity>>, FirebaseBranch<? extends FirebaseEntity>> firebaseBranchesSingleton;

    /**
     * Listens for auth changes so isAuthenticated also follows sign-outs made elsewhere.
     */
    protected FirebaseManager(Context context) {
        FirebaseApp.initializeApp(context);

        firebaseDatabase = FirebaseDatabase.getInstance();
        firebaseDatabase.goOnline();

        this.context = context;


        auth = FirebaseAuth.getInstance();
        auth.addAuthStateListener(this);
    }

    /**
     * The context is used only on first creation; later calls return the existing instance
     * whatever context is passed.
     */
    public static FirebaseManager getInstance(Context context) {
        if (singleton == null) {
            synchronized (FirebaseManager.class) {
                if (singleton == null) {
                    singleton = new FirebaseManager(context);
                }
            }
        }
        return singleton;
    }

    /**
     * This method is to authenticate into Firebase by passing a custom token from the server.
     * If already authenticated it just calls onAuthenticated with the stored AuthResult.
     *
     * @param jwtToken     jwt token from the server
     * @param authCallback FirebaseAuthResult to implements and capture the result of this method
     * @throws IllegalArgumentException is thrown if the jwt token provided is null
     */

    public void authenticate(String jwtToken, FirebaseAuthResult authCallback) throws IllegalArgumentException {
        if (jwtToken == null) {
            throw new IllegalArgumentException("Null JWT Token");
        }

        // Signs in when not yet authenticated or no result is stored; otherwise it replays the
        // stored result without a network call.
        if (!isAuthenticated || firebasAuthResult == null) {
            auth.signInWithCustomToken(jwtToken).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    // The flag is set before the callback runs, so the callback sees the new
                    // state.
                    isAuthenticated = task.isSuccessful();
                    if (isAuthenticated) {
                        firebasAuthResult = task.getResult();
                        authCallback.onAuthenticated(task.getResult());
                    } else {
                        authCallback.onAuthenticationFailed();
                    }
                }
            });
        } else {
            authCallback.onAuthenticated(firebasAuthResult);
        }
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }


    /**
     * Branches are looked up by the pair of child path and entity class before a new one is built.
     * The branch's type follows the entity class.
     */
    @SuppressWarnings("unchecked")
    public <T extends FirebaseEntity> FirebaseBranch<T> getFirebaseBranch(Class<T> firebaseBase, String... child) {

        if (firebaseBranchesSingleton == null) {
            firebaseBranchesSingleton = new HashMap<>();
        }

        if (!FirebaseEntity.class.isAssignableFrom(firebaseBase)) {
            throw new RuntimeException("Illegal Firebase Entity");
        }

        GenericPair<String[], Class<? extends FirebaseEntity>> childGenericPair = new GenericPair<>(child, firebaseBase);

        if (firebaseBranchesSingleton.containsKey(childGenericPair))
            return (FirebaseBranch<T>) firebaseBranchesSingleton.get(childGenericPair);

        FirebaseBranch<T> firebaseBranches = new FirebaseBranch<>(FirebaseDatabase.getInstance(), firebaseBase, child);
        firebaseBranchesSingleton.put(childGenericPair, firebaseBranches);
        return firebaseBranches;
    }


    public void reconnect() {
        firebaseDatabase.goOnline();
    }


    /**
     * Signs out only when signed in, then stops the connection until reconnect is called.
     */
    public void disconnectFromServer() {
        if (isAuthenticated())
            auth.signOut();

        firebaseDatabase.goOffline();
    }

    public void killInstance() {
        // Only clears the static reference, so the next getInstance builds a new manager.
        singleton = null;
    }


    /**
     * Keeps the authentication flag in sync with the current Firebase user.
     *
     * @param firebaseAuth the FirebaseAuth whose state changed
     */
    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        // A null current user means signed out. This also runs when the listener is first
        // registered.
        if (firebaseAuth.getCurrentUser() == null)
            isAuthenticated = false;
        else
            isAuthenticated = true;
    }
}
