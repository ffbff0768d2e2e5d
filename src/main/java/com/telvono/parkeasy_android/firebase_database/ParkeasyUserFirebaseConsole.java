/*
 * Maintains one shared link between the logged-in user and the realtime database, and exposes live
 * and one-shot feeds for parking data: price, charges, bay availability, operating hours, barrier
 * state and EV charging state. connectToServer stores a UserStateObserver and, if the database
 * session is missing, authenticates with the session JWT; onAuthenticated then calls
 * connectToServer again. Once authenticated, it watches the user's node, and when that node
 * appears, signAttendance uses the .info/connected flag to drive onConnected and onDisconnected.
 * Connection events and retries go to the observer at the end of an ordered map. The inner B2cApi
 * attaches per-mall listeners and caches their last snapshots; disconnectFromServer detaches and
 * drops them before FirebaseManager's own teardown.
 */
package com.telvono.parkeasy_android.firebase_database;

import android.content.Context;

import com.google.firebase.auth.AuthResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.telvono.parkeasy_android.authentication.AuthManager;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.authentication.AuthenticationChangeListener;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.entities.Charges;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.firebase_database.async_result.BarrierStateListener;
import com.telvono.parkeasy_android.firebase_database.async_result.ChargesObserver;
import com.telvono.parkeasy_android.firebase_database.async_result.EVChargingStateListener;
import com.telvono.parkeasy_android.firebase_database.async_result.OperationStateObserver;
import com.telvono.parkeasy_android.firebase_database.async_result.PriceListener;
import com.telvono.parkeasy_android.firebase_database.async_result.UserStateObserver;
import com.telvono.parkeasy_android.firebase_database.firebase_child_entity.OperationEntity;
import com.telvono.parkeasy_android.firebase_database.firebase_child_entity.UserEntity;
import com.telvono.parkeasy_android.firebase_database.firebase_child_entity.firebase_entity_status_enum.UserStatus;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.GenericPair;
import com.telvono.parkeasy_android.generic_class_interface.OrderedMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements FirebaseAuthResult to learn the outcome of token authentication, and
 * AuthenticationChangeListener to reconnect when the app's login session changes.
 */
public class ParkeasyUserFirebaseConsole extends FirebaseManager implements FirebaseAuthResult,AuthenticationChangeListener {
    private static final String TAG = "ParkEasyUserFirebaseConsole";

    /**
     * Every getReferenceFromUrl path in this class is built by plain string concatenation onto
     * this base.
     */
    private static final String FIREBASE_URL = "https://realtime-db.example/";

    /**
     * Starts true and is cleared at the end of fireUserConnected, so its one-time user-node check
     * runs once per connection. A false value from .info/connected, or fireUserDisconnected on a
     * live connection, sets it back to true so the check repeats after a reconnect.
     */
    private boolean connectionFirstEstablished = true;


    /**
     * Registered user-state observers, keyed by their class. The entry at the end receives
     * connection events, timeouts and reconnect attempts from database errors, authentication and
     * auth changes.
     */
    private OrderedMap<Class, UserStateObserver> _userObservers;
    /**
     * Branch for the current user's UserEntity node, rebuilt from the session uuid on each
     * authenticated connectToServer. userStateListener is the listener kept attached to it.
     */
    private FirebaseBranch<UserEntity> userStatusBranch;
    private DatabaseReference attendanceRef;
    /**
     * The .info/connected reference and its listener are installed by signAttendance and detached
     * in disconnectFromServer.
     */
    private DatabaseReference connectionDotInfoRef;
    private ChildEventListener<UserEntity> userStateListener;
    private ValueEventListener connectionDotInfoListener;

    /**
     * Live barrier-status reference for the bay being monitored, paired with the listener attached
     * to it. setBarrierStateForValueListener detaches the previous pair before attaching a new
     * one.
     */
    private DatabaseReference barrierStateDatabaseRef;
    private ValueEventListener currentBarrierStateValueListener;

    /**
     * Same pairing as the barrier fields, for the bay's IsChargingAllowed value.
     */
    private DatabaseReference evChargingStateDatabaseRef;
    private ValueEventListener currentEVChargingStateValueListener;

    /**
     * Assigned, used and set back to null within a single call of the matching single-value
     * method.
     */
    private DatabaseReference barrierStateSingleValueDatabaseRef;
    private DatabaseReference evChargingStateSingleValueDatabaseRef;

    private DatabaseReference chargesInfoSingleValueDatabaseRef;

    /**
     * Per mall id, the reference and listener attached to price/<mall>/Amount. A mall appears at
     * most once, so only the first listener for a mall is attached; later callers for that mall
     * get the snapshot cached in lastKnownPrice instead.
     */
    private Map<String, Map<DatabaseReference, ValueEventListener>> priceListenerToFirebase;
    /**
     * Latest price snapshot per mall. The monitorPrice callback writes it, and a cancellation
     * replaces the whole map with an empty one.
     */
    private Map<String, DataSnapshot> lastKnownPrice;

    /**
     * Same structure as the price maps, for the whole price/<mall> node used by monitorCharges.
     */
    private Map<String, Map<DatabaseReference, ValueEventListener>> chargesListenerToFirebase;
    private Map<String, DataSnapshot> lastKnownCharges;

    /**
     * Same structure again, for <mall>/TotalAvailableBay/Amount used by monitorBayAvailability.
     */
    private Map<String, Map<DatabaseReference, ValueEventListener>> bayAvailabilityListenerToFirebase;
    private Map<String, DataSnapshot> lastKnownAvailability;



    /**
     * Operating-hours listener, branch and last (key, entity) pair per mall.
     * setOperatingHourStateChangeListener fills the first two maps together, and
     * disconnectFromServer removes them together.
     */
    private Map<String, ChildEventListener<OperationEntity>> operationStateObserverMap;
    private Map<String, FirebaseBranch<OperationEntity>> operationStatusBranchesMap;
    private Map<String, GenericPair<String, OperationEntity>> lastKnownOperatingStateMap;



    /**
     * Callback that signAttendance's .info/connected listener uses to report each true or false
     * value of the connection flag.
     */
    private interface ConnectionListener{
        void onConnected();
        void onDisconnected();
    }

    /**
     * Overwritten on every signAttendance call. The .info listener reads this field when an event
     * arrives, so only the latest ConnectionListener is notified.
     */
    private ConnectionListener serverConnectionListener;
    private static ParkeasyUserFirebaseConsole singleton;

    //we want this consturctor to be private;
    //we don't need 2 instances of this class
    private ParkeasyUserFirebaseConsole(Context context) {
        super(context);
        if (_userObservers == null) {
            _userObservers = new OrderedMap<>();
        }

        // Registering with the auth manager lets onAuthChange reconnect the end observer each time
        // the login session changes successfully.
        getParkeasyAuthManager().addAuthChangeListener(this);
    }

    /**
     * Creates the console on the first call under a class lock, with a second null check so
     * threads that raced past the first check do not build a second one. The context only matters
     * on that first call.
     */
    public static ParkeasyUserFirebaseConsole getInstance(Context context) {
        if (singleton == null) {
            synchronized (ParkeasyUserFirebaseConsole.class) {
                if (singleton == null) {
                    singleton = new ParkeasyUserFirebaseConsole(context);
                }
            }
        }

        return singleton;
    }

    /**
     * Disconnects the firebase database instance from the console
     *
     */
    @Override
    public void disconnectFromServer() {
        // The user and connection-flag listeners are removed, and the database client is taken
        // offline, only when the console is both authenticated and isConnected. The mall-level
        // listener maps below are cleared in either case.
        if (isAuthenticated()) {
            //dispose the connection listener first
            if (isConnected()) {
                //remove the listener
                if (connectionDotInfoListener != null) {
                    connectionDotInfoRef.removeEventListener(connectionDotInfoListener);
                }

                //remove user state listener
                if (userStateListener != null) {
                    userStatusBranch.removeChildEventListener(userStateListener);
                }

                //disconnect firebase
                firebaseDatabase.goOffline();
            }
        }

        //clear all priceListeners
        if (priceListenerToFirebase != null) {
            //clear the callbacks/listenrs to the outer world
            for (Map.Entry<String, Map<DatabaseReference, ValueEventListener>> data : priceListenerToFirebase.entrySet()) {
                //iterate through the connections to firebase
                for (Map.Entry<DatabaseReference, ValueEventListener> mapEntry : data.getValue().entrySet()) {
                    // Each mall entry holds one reference/listener pair. Once every pair is
                    // detached, the map is dropped, so the next setPriceListener creates a fresh
                    // map and attaches again.
                    mapEntry.getKey().removeEventListener(mapEntry.getValue());
                }
            }

            //set to null/clear out
            priceListenerToFirebase = null;
        }

        //clear all charges listeners
        if (chargesListenerToFirebase != null) {
            for (Map.Entry<String, Map<DatabaseReference, ValueEventListener>> data : chargesListenerToFirebase.entrySet()) {
                for (Map.Entry<DatabaseReference, ValueEventListener> mapEntry : data.getValue().entrySet()) {
                    // Detaches the charges listener for each mall before the map is dropped.
                    mapEntry.getKey().removeEventListener(mapEntry.getValue());
                }
            }

            //set to null/clear out
            chargesListenerToFirebase = null;
        }

        //clear all bay availability listener
        if (bayAvailabilityListenerToFirebase != null) {
            //clear the callbacks/listenrs to the outer world
            for (Map.Entry<String, Map<DatabaseReference, ValueEventListener>> data : bayAvailabilityListenerToFirebase.entrySet()) {
                //iterate through the connections to firebase
                for (Map.Entry<DatabaseReference, ValueEventListener> mapEntry : data.getValue().entrySet()) {
                    // Detaches the bay-availability listener for each mall before the map is
                    // dropped.
                    mapEntry.getKey().removeEventListener(mapEntry.getValue());
                }
            }

            //set to null/clear out
            bayAvailabilityListenerToFirebase = null;
        }

        //clear operation state listener
        if (operationStateObserverMap != null && operationStatusBranchesMap != null) {
            // Every mall key here also has a branch in operationStatusBranchesMap, because
            // setOperatingHourStateChangeListener puts into both maps in the same step.
            for (String mallCode : operationStateObserverMap.keySet()) {
                operationStatusBranchesMap.get(mallCode).removeChildEventListener(operationStateObserverMap.get(mallCode));
            }

            //set to null/clear out
            operationStateObserverMap = null;
            operationStatusBranchesMap = null;
        }
        // FirebaseManager's teardown runs last, after every listener held by this class has been
        // detached.
        super.disconnectFromServer();
    }

    /**
     * Removes the instance of the object from memory
     */
    @Override
    public void killInstance() {
        // Clearing the static reference lets the next getInstance build a fresh console.
        singleton = null;

        super.killInstance();
    }

    /**
     * Starts a connection to the firebase database
     *
     * @param listener the listener of events from the database regarding the user
     */
    public void connectToServer(final Class<? extends UserStateObserver> observerClass, final UserStateObserver listener) {
        //go online first before interacting with the db
        firebaseDatabase.goOnline();

        //put the listener into the list of listeners
        _userObservers.put(observerClass, listener);

        // The observer is stored before these checks so that onAuthenticated, onAuthChange and the
        // error path can find it at the end of _userObservers and repeat this call. With no app
        // login, this listener is timed out at once. Without a database session, only
        // authentication starts here.
        if (!getParkeasyAuthManager().isLoggedIn()) {
            Log.d(TAG, "connect to server, not logged in");
            listener.sessionTimeout(FirebaseError.USER_LOGGED_OUT);
        } else if (!isAuthenticated()) {
            Log.d(TAG, "connect to server, not authenticated in to firebase");
            //onAuthenticated calls this function again
            //once authentication using the token succeeds
            authenticate(getParkeasyAuthManager().getAuthSession().getJwtToken(), this);
        } else {
            Log.d(TAG, "connect to server, authenticated, connect user node");
            // The branch is rebuilt from the current session uuid on every call, so after a login
            // change the new user's node is watched.
            userStatusBranch = getFirebaseBranch(UserEntity.class, getParkeasyAuthManager().getAuthSession().getUuid());

            // Detaches the listener created by the previous call before it is replaced. A listener
            // left attached would keep delivering the same node events alongside the new one.
            if (userStateListener != null) {
                //remove previous listener
                userStatusBranch.removeChildEventListener(userStateListener);
            }

            //attach the listener
            userStateListener = new ChildEventListener<UserEntity>() {
                @Override
                public void onChildAdded(String s, final UserEntity userEntity) {
                    Log.d(TAG, "connect to server, onChildAdded");
                    // Forced, so the end observer receives onConnected even when isConnected was
                    // already true. signAttendance then installs the .info/connected watch that
                    // produces later connect and disconnect reports.
                    fireUserConnected(userEntity, true);

                    ParkeasyUserFirebaseConsole.this.signAttendance(new ConnectionListener() {
                        @Override
                        public void onConnected() {
                            Log.d(TAG, "connect to server, connection listener, onConnected");
                            // Not forced: after a drop, the observer is told again only because
                            // fireUserDisconnected cleared isConnected. A repeated true value
                            // while still connected sends nothing.
                            fireUserConnected(userEntity);
                        }

                        @Override
                        public void onDisconnected() {
                            Log.d(TAG, "connect to server, connection listener, onDisconnected");
                            fireUserDisconnected();
                        }
                    });
                }

                @Override
                public void onChildChanged(String s, UserEntity userEntity) {
                    Log.d(TAG, "connect to server, onChildChanged");
                    // Any change to the user node is passed on as a forced onConnected carrying
                    // the updated entity, whatever isConnected says.
                    fireUserConnected(userEntity, true);
                }

                @Override
                public void onChildRemoved(String s, UserEntity userEntity) {
                    Log.d(TAG, "connect to server, onChildRemoved");
                    // Removal of the user child is reported as a disconnect, but only if the
                    // observer currently counts as connected.
                    fireUserDisconnected();
                }

                @Override
                public void onChildMoved(String s, UserEntity userEntity) {
                }

                @Override
                public void onDatabaseError(DatabaseError databaseError) {
                    Log.d(TAG, "connect to server, db error, server down");
                    //server is down most likely

                    //time out the top observer of the stack
                    if (_userObservers.size() > 0) {
                        // The end observer is timed out with SERVER_DOWN, then connectToServer
                        // runs again with the same class and observer. That call rebuilds the
                        // branch and replaces this listener.
                        _userObservers.getLastElement().sessionTimeout(FirebaseError.SERVER_DOWN);
                    }

                    //reconnect with the top observer of the stack
                    if (_userObservers.size() > 0) {
                        connectToServer(_userObservers.getLastSet().getKey(), _userObservers.getLastElement());
                    }
                }
            };

            userStatusBranch.addChildEventListener(userStateListener);


            //if the user node does not exist, time out the session
            //and detach the user state listener
            userStatusBranch.hasChild(new AsyncResult<Boolean>() {
                @Override
                public void onComplete(Boolean result) {
                    // hasChild answers asynchronously. False means the user's node is absent, so
                    // the end observer gets USER_LOGGED_OUT and the listener held in
                    // userStateListener at that moment is detached.
                    if (result == false) {
                        if (_userObservers.size() > 0) {
                            _userObservers.getLastElement().sessionTimeout(FirebaseError.USER_LOGGED_OUT);
                        }

                        userStatusBranch.removeChildEventListener(userStateListener);
                    }
                }
            });
        }
    }

    public void removeUserStateObserver(Class<? extends UserStateObserver> observerClass) {
        // After removal, connection events, timeouts and reconnects go to whichever observer is
        // then at the end of the map. With an empty map they are skipped.
        _userObservers.remove(observerClass);
    }

    //Signs user attendance when logged in
    private void signAttendance(final ConnectionListener serverConnectionListener) {
        // Without a database session nothing is registered, so no attendance or lastSeen writes
        // can be queued.
        if (!isAuthenticated()) {
            return;
        }

        String uuid = getParkeasyAuthManager().getAuthSession().getUuid();
        this.serverConnectionListener = serverConnectionListener;
        // attendance/<uuid>/connections holds one child per session id, set to the server time
        // when that session connects.
        attendanceRef = firebaseDatabase.getReference("attendance/" + uuid + "/connections");
        // .info/connected is the database client's own flag. It fires with true or false whenever
        // the link to the server comes up or goes down.
        connectionDotInfoRef = firebaseDatabase.getReference(".info/connected");
        final DatabaseReference lastSeenTimeRef = firebaseDatabase.getReferenceFromUrl(FIREBASE_URL + "/lastSeen/" + uuid);

        // Only one flag listener is kept: the previous one is detached before the replacement
        // below is created.
        if (connectionDotInfoListener != null) {
            connectionDotInfoRef.removeEventListener(connectionDotInfoListener);
        }

        connectionDotInfoListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue(Boolean.class)) {
                    // The onDisconnect operations are registered with the server on every
                    // reconnect. When this client drops, the server itself removes the whole
                    // connections node for this uuid, covering every session id under it, and
                    // stamps lastSeen with server time.
                    Log.d(TAG, ".info return connected");

                    // when this device disconnects, remove it
                    attendanceRef.onDisconnect().removeValue();

                    // store the last seen time on disconnect, then add this session
                    // to our connections list with the server timestamp
                    lastSeenTimeRef.onDisconnect().setValue(ServerValue.TIMESTAMP);
                    // This session id is then added under connections with the server timestamp,
                    // and the ConnectionListener read from the field is told the link is up.
                    attendanceRef.child(getParkeasyAuthManager().getAuthSession().getSessionId()).setValue(ServerValue.TIMESTAMP);

                    ParkeasyUserFirebaseConsole.this.serverConnectionListener.onConnected();
                } else {
                    // A drop is reported, and connectionFirstEstablished is set back so the next
                    // fireUserConnected repeats its one-time user-node check.
                    ParkeasyUserFirebaseConsole.this.serverConnectionListener.onDisconnected();

                    //reset
                    connectionFirstEstablished = true;
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        Log.d(TAG, "attach .info connected listener");
        // The listener fires with the current flag value and then on every later change until
        // disconnectFromServer or the next signAttendance removes it.
        connectionDotInfoRef.addValueEventListener(connectionDotInfoListener);
    }

    private AuthManager getParkeasyAuthManager() {
        // Looks up the auth manager each time rather than caching it in a field.
        return AuthManagerImpl.getInstance(context);
    }

    /**
     * Whether the end observer was last told onConnected (true) or onDisconnected (false). This is
     * separate from the database client's own .info/connected flag.
     */
    private boolean isConnected = false;

    public boolean isConnected() {
        return isConnected;
    }

    private void fireUserConnected(final UserEntity user) {
        // Unforced variant: it reports only a transition from not connected to connected.
        fireUserConnected(user, false);
    }

    private void fireUserConnected(final UserEntity user, boolean forceConnect) {
        // With no observers, or a null one at the end, the method returns before anything is
        // reported. connectionFirstEstablished is then left unchanged as well.
        if (_userObservers.size() == 0) {
            return;
        }

        //latest session
        UserStateObserver _latestUserObserver = _userObservers.getLastElement();
        if (_latestUserObserver == null) {
            return;
        }

        // Example: onChildAdded forces a report and sets isConnected. A later .info true calls
        // here unforced with isConnected already true, so no second onConnected is sent. After
        // fireUserDisconnected clears the flag, the next true reports again.
        if (!isConnected || forceConnect) {
            isConnected = true;

            //go online
            DatabaseReference.goOnline();

            _latestUserObserver.onConnected(user);
        }

        //the stuff below only applies once;
        //after this variable is updated,
        //it won't run again unless we disconnect
        if (connectionFirstEstablished) {
            // Runs once per connection. When the user node exists, a listener is attached that
            // detaches itself on the first child change or on a database error.
            if (userStatusBranch != null) {
                userStatusBranch.hasChild(new AsyncResult<Boolean>() {
                    @Override
                    public void onComplete(Boolean result) {
                        if (result) {
                            userStatusBranch.addChildEventListener(new ChildEventListener<UserEntity>() {
                                @Override
                                public void onChildAdded(String s, UserEntity userEntity) {
                                }

                                @Override
                                public void onChildChanged(String s, UserEntity userEntity) {
                                    // Detaching first makes this listener one-shot: only the first
                                    // change after attachment reaches the code below.
                                    userStatusBranch.removeChildEventListener(this);
                                    //check if user has a match
                                    if (!userEntity.getMatchId().equals("nil")) {
                                        userEntity.getCurrentStatus();
                                        UserStatus status = UserStatus.NA;
                                    }
                                }

                                @Override
                                public void onChildRemoved(String s, UserEntity userEntity) {
                                }

                                @Override
                                public void onChildMoved(String s, UserEntity userEntity) {
                                }

                                @Override
                                public void onDatabaseError(DatabaseError databaseError) {
                                    userStatusBranch.removeChildEventListener(this);
                                }
                            });
                        }
                    }
                });

            }
        }

        //update
        connectionFirstEstablished = false;
    }

    private void fireUserDisconnected() {
        if (_userObservers.size() == 0) {
            return;
        }

        //latest session
        UserStateObserver _latestUserObserver = _userObservers.getLastElement();
        if (_latestUserObserver == null) {
            return;
        }

        // Only a connection that was reported as live is reported as lost, so repeated removals or
        // drops produce a single onDisconnected.
        if (isConnected) {
            //reset
            connectionFirstEstablished = true;

            isConnected = false;

            _latestUserObserver.onDisconnected();
        }
    }

    //********************** Firebase token authentication methods
    @Override
    public void onAuthenticated(AuthResult authResult) {
        Log.d(TAG, "authenticated with token");
        Log.d(TAG, "uid: " + authResult.getUser().getUid());


        //connect to server after successfully authenticated
        if (_userObservers.size() > 0) {
            // Token authentication succeeded, so repeating connectToServer with the end observer
            // now takes the authenticated branch and watches the user node.
            connectToServer(_userObservers.getLastSet().getKey(), _userObservers.getLastElement());
        }
    }

    @Override
    public void onAuthenticationFailed() {
        Log.d(TAG, "authentication to firebase failed");
        Log.d(TAG, "jwt token invalid");

        //timeout when authentication failed
        if (_userObservers.size() > 0) {
            // The end observer is timed out with JWT_EXPIRED. No retry is made here.
            _userObservers.getLastElement().sessionTimeout(FirebaseError.JWT_EXPIRED);
        }
    }

    @Override
    public void onAuthChange(com.telvono.parkeasy_android.generic_class_interface.Result<AuthSession> authSessionResult) {
        // A successful session change reconnects the end observer, and the user branch is rebuilt
        // for the new uuid. A failed one is only logged; nothing is detached here.
        if (authSessionResult.isSuccess()) {
            //reconnect with the top observer of the stack
            if (_userObservers.size() > 0) {
                connectToServer(_userObservers.getLastSet().getKey(), _userObservers.getLastElement());
            }
        }
        else {
            //logged out session
            Log.d(TAG, "user logged out, disconnecting from firebase");
        }
    }
    //********************** Firebase token authentication methods (end)

    //********************** Last seen
    public void getLastSeenTimestamp(final AsyncResult<Long> callback) {
        // When not authenticated this throws IllegalStateException instead of calling back, so
        // callers must check first.
        if (!isAuthenticated) {
            throw new IllegalStateException("You not logged in, no Firebase access authrorized");
        }

        String uuid = getParkeasyAuthManager().getAuthSession().getUuid();
        DatabaseReference lastSeenRef = firebaseDatabase.getReferenceFromUrl(FIREBASE_URL + "lastSeen/" + uuid);
        Log.d(TAG,"last seen url: " + FIREBASE_URL + "lastSeen/" + uuid);
        lastSeenRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG,"getlastseentimestamp tostring: " + dataSnapshot.toString());
                Log.d(TAG,"getlastseentimestamp getvalue: " + dataSnapshot.getValue());

                // The stored value is cast to Long, so a missing node passes null to the callback,
                // just as a cancelled read does below.
                callback.onComplete((Long)dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG,"getlastseentimestamp fail, dbError: " + databaseError);
                callback.onComplete(null);
            }
        });
    }

    private void updateLastSeenTimestamp() {
        // Throws RuntimeException when not authenticated. Otherwise it writes the server time to
        // lastSeen/<uuid> right away, without waiting for a disconnect.
        if (!isAuthenticated) {
            throw new RuntimeException("You not logged in, no Firebase access authrorized");
        }

        String uuid = getParkeasyAuthManager().getAuthSession().getUuid();
        DatabaseReference lastSeenRef = firebaseDatabase.getReferenceFromUrl(FIREBASE_URL + "/lastSeen/" + uuid);
        lastSeenRef.setValue(ServerValue.TIMESTAMP);
    }
    //********************** Last seen (end)

    //********************* Mall price methods
    private void setPriceListener(String mallId, final ValueEventListener listener) {
        if (priceListenerToFirebase == null) {
            priceListenerToFirebase = new HashMap<>();
        }

        if (lastKnownPrice == null) {
            lastKnownPrice = new HashMap<>();
        }

        // The first call for a mall attaches its listener to price/<mall>/Amount and records it.
        // Later calls for the same mall never attach; they get one onDataChange with the cached
        // snapshot, if one exists yet.
        if (!priceListenerToFirebase.containsKey(mallId)) {
            DatabaseReference mallPriceRef = firebaseDatabase.getReferenceFromUrl(FIREBASE_URL + "/price/" + mallId + "/Amount");
            // keepSynced keeps this path mirrored in the local cache even while no listener is
            // active.
            mallPriceRef.keepSynced(true);
            mallPriceRef.addValueEventListener(listener);

            Map<DatabaseReference, ValueEventListener> h = new HashMap<>();
            h.put(mallPriceRef, listener);

            priceListenerToFirebase.put(mallId, h);
        } else {
            if (lastKnownPrice.containsKey(mallId) && lastKnownPrice.get(mallId) != null) {
                listener.onDataChange(lastKnownPrice.get(mallId));
            }
        }
    }

    private void setPriceListener2(String mallId, final ValueEventListener listener) {
        if (chargesListenerToFirebase == null) {
            chargesListenerToFirebase = new HashMap<>();
        }

        if (lastKnownCharges == null) {
            lastKnownCharges = new HashMap<>();
        }

        // Same pattern as setPriceListener, but on the whole price/<mall> node so the charges
        // callback sees every child. It uses its own listener and cache maps.
        if (!chargesListenerToFirebase.containsKey(mallId)) {
            DatabaseReference mallChargesRef = firebaseDatabase.getReferenceFromUrl(FIREBASE_URL + "/price/" + mallId);
            mallChargesRef.keepSynced(true);
            mallChargesRef.addValueEventListener(listener);

            Map<DatabaseReference, ValueEventListener> h = new HashMap<>();
            h.put(mallChargesRef, listener);

            chargesListenerToFirebase.put(mallId, h);
        } else {
            if (lastKnownCharges.containsKey(mallId) && lastKnownCharges.get(mallId) != null) {
                listener.onDataChange(lastKnownCharges.get(mallId));
            }
        }
    }

    private void setBayAvailabilityListener(String mallId, final ValueEventListener listener) {
        if (bayAvailabilityListenerToFirebase == null) {
            bayAvailabilityListenerToFirebase = new HashMap<>();
        }

        if (lastKnownAvailability == null) {
            lastKnownAvailability = new HashMap<>();
        }

        if (!bayAvailabilityListenerToFirebase.containsKey(mallId)) {
            // Unlike the price paths, this one sits directly under the mall id:
            // <mall>/TotalAvailableBay/Amount.
            DatabaseReference bayAvRef = firebaseDatabase.getReferenceFromUrl(FIREBASE_URL + mallId + "/TotalAvailableBay/Amount");
            bayAvRef.keepSynced(true);
            Log.d(TAG, "bay av listener, url: " + FIREBASE_URL + mallId + "/TotalAvailableBay/Amount");
            bayAvRef.addValueEventListener(listener);

            Map<DatabaseReference, ValueEventListener> h = new HashMap<>();
            h.put(bayAvRef, listener);

            bayAvailabilityListenerToFirebase.put(mallId, h);
        } else {
            // Replay for a mall that already has a listener attached. This replaying listener
            // receives no live updates of its own.
            if (lastKnownAvailability.containsKey(mallId) && lastKnownAvailability.get(mallId) != null) {
                listener.onDataChange(lastKnownAvailability.get(mallId));
            }
        }
    }
    //**************** Barrier State

    private void setBarrierStateForSingleValueListener(Reservation reservation, final ValueEventListener valueEventListener) {
        String mallId = reservation.getZoneId();

        // A non-empty reference location id replaces the zone id in the path. Example: zone Z with
        // reference R reads under R; an empty reference reads under Z.
        if (reservation.getReferenceLocationId().length() > 0) {
            mallId = reservation.getReferenceLocationId();
        }

        // The field is set back to null before this block ends, so it holds a reference only
        // during this call.
        if (barrierStateSingleValueDatabaseRef == null) {
            // Path shape: <mall>/BarrierStatus/<level>/<bay>/Status, with level taken from the
            // location detail and bay from the location.
            String urlString = FIREBASE_URL + mallId + "/BarrierStatus/" + reservation.getLocation().getLocationDetail().getLevel() + "/" +
                    reservation.getLocation().getBayId() + "/Status";

            barrierStateSingleValueDatabaseRef = firebaseDatabase.getReferenceFromUrl(urlString);
            Log.d(TAG, "barrier state single value listener, url: " + urlString);
            barrierStateSingleValueDatabaseRef.addListenerForSingleValueEvent(valueEventListener);
            barrierStateSingleValueDatabaseRef.removeEventListener(valueEventListener);
            barrierStateSingleValueDatabaseRef = null;
        }
    }

    private void setBarrierStateForValueListener(Reservation reservation, final ValueEventListener valueEventListener) {
        String mallId = reservation.getZoneId();

        if (reservation.getReferenceLocationId().length() > 0) {
            mallId = reservation.getReferenceLocationId();
        }

        // When a listener is already attached, it is detached and the reference cleared, so the
        // block below attaches the new listener on the new bay. Each call leaves one barrier
        // listener attached by this method.
        if (barrierStateDatabaseRef != null && currentBarrierStateValueListener != null) {
            //remove the old barrier state listener
            barrierStateDatabaseRef.removeEventListener(currentBarrierStateValueListener);
            barrierStateDatabaseRef = null;
        }

        if (barrierStateDatabaseRef == null) {
            currentBarrierStateValueListener = valueEventListener;

            String urlString = FIREBASE_URL + mallId + "/BarrierStatus/" + reservation.getLocation().getLocationDetail().getLevel() + "/" +
                    reservation.getLocation().getBayId() + "/Status";

            barrierStateDatabaseRef = firebaseDatabase.getReferenceFromUrl(urlString);
            Log.d(TAG, "barrier state value listener, url: " + urlString);
            barrierStateDatabaseRef.addValueEventListener(currentBarrierStateValueListener);
        }
    }

    public void removeBarrierStateForValueListener() {
        // Detaches the live listener but keeps both fields. A later
        // setBarrierStateForValueListener then detaches again, with no effect, and attaches its
        // new one.
        if (barrierStateDatabaseRef != null && currentBarrierStateValueListener != null) {
            barrierStateDatabaseRef.removeEventListener(currentBarrierStateValueListener);
            Log.d(TAG, "removed barrier state value listener");
        }
    }

    //**************** EV Charging state
    private void setEVChargingStateForSingleValueListener(Reservation reservation, final ValueEventListener valueEventListener) {
        String mallId = reservation.getZoneId();

        // Same zone or reference-location choice as for the barrier paths.
        if (reservation.getReferenceLocationId().length() > 0) {
            mallId = reservation.getReferenceLocationId();
        }

        if (evChargingStateSingleValueDatabaseRef == null) {
            // Same bay node as the barrier status, but reading IsChargingAllowed instead of
            // Status.
            String urlString = FIREBASE_URL + mallId + "/BarrierStatus/" + reservation.getLocation().getLocationDetail().getLevel() + "/" +
                    reservation.getLocation().getBayId() + "/IsChargingAllowed";

            evChargingStateSingleValueDatabaseRef = firebaseDatabase.getReferenceFromUrl(urlString);
            Log.d(TAG, "ev charging status single value listener, url: " + urlString);
            evChargingStateSingleValueDatabaseRef.addListenerForSingleValueEvent(valueEventListener);
            evChargingStateSingleValueDatabaseRef.removeEventListener(valueEventListener);
            evChargingStateSingleValueDatabaseRef = null;
        }
    }

    private void setEVChargingStateForValueListener(Reservation reservation, final ValueEventListener valueEventListener) {
        String mallId = reservation.getZoneId();

        if (reservation.getReferenceLocationId().length() > 0) {
            mallId = reservation.getReferenceLocationId();
        }

        // Same replace-then-attach sequence as the barrier listener, keeping one EV listener
        // attached by this method.
        if (evChargingStateDatabaseRef != null && currentEVChargingStateValueListener != null) {
            evChargingStateDatabaseRef.removeEventListener(currentEVChargingStateValueListener);
            evChargingStateDatabaseRef = null;
        }

        if (evChargingStateDatabaseRef == null) {
            currentEVChargingStateValueListener = valueEventListener;

            String urlString = FIREBASE_URL + mallId + "/BarrierStatus/" + reservation.getLocation().getLocationDetail().getLevel() + "/" +
                    reservation.getLocation().getBayId() + "/IsChargingAllowed";

            evChargingStateDatabaseRef = firebaseDatabase.getReferenceFromUrl(urlString);
            Log.d(TAG, "ev charging state value listener, url: " + urlString);
            evChargingStateDatabaseRef.addValueEventListener(currentEVChargingStateValueListener);
        }
    }

    public void removeEVChargingStateForValueListener() {
        // Detaches without clearing the fields, mirroring removeBarrierStateForValueListener.
        if (evChargingStateDatabaseRef != null && currentEVChargingStateValueListener != null) {
            evChargingStateDatabaseRef.removeEventListener(currentEVChargingStateValueListener);
            Log.d(TAG, "removed ev charging state value listener");
        }
    }

    //**************** Charges Info
    private void setChargesInfoForSingleValueListener(String mallId, final ValueEventListener valueEventListener) {
        // One-shot read of the whole price/<mall> node, the same node the charges listener
        // watches.
        if (chargesInfoSingleValueDatabaseRef == null) {
            String urlString = FIREBASE_URL + "/price/" + mallId;

            chargesInfoSingleValueDatabaseRef = firebaseDatabase.getReferenceFromUrl(urlString);
            Log.d(TAG, "charges info single value listener, url: " + urlString);
            chargesInfoSingleValueDatabaseRef.addListenerForSingleValueEvent(valueEventListener);
            chargesInfoSingleValueDatabaseRef.removeEventListener(valueEventListener);
            chargesInfoSingleValueDatabaseRef = null;
        }
    }

    //**************** Bay Sensor State
    public void addSingleBayAvailabilityListener(String mallId, String level, String bay, ValueEventListener vel) {
        // A new reference is built from the path on each call. To detach,
        // removeSingleBayAvailabilityListener must get the same mall, level, bay and listener
        // instance. The local name shadows the field, which is not touched.
        DatabaseReference barrierStateDatabaseRef = firebaseDatabase.getReferenceFromUrl(FIREBASE_URL + mallId + "/SensorStatus/" + level + "/"
                + bay);
        barrierStateDatabaseRef.addValueEventListener(vel);
    }

    public void removeSingleBayAvailabilityListener(String mallId, String level, String bay, ValueEventListener vel) {
        DatabaseReference barrierStateDatabaseRef = firebaseDatabase.getReferenceFromUrl(FIREBASE_URL + mallId + "/SensorStatus/" + level + "/"
                + bay);
        // Detaching only matches if vel is the same instance that was passed to
        // addSingleBayAvailabilityListener for this path.
        barrierStateDatabaseRef.removeEventListener(vel);
    }

    public void addSingleBarrierListener(String mallId, String level, String bay, ValueEventListener vel) {
        // Same scheme as the sensor listener, but on the bay's barrier Status value. Add and
        // remove must use identical arguments.
        DatabaseReference barrierStateDatabaseRef = firebaseDatabase.getReferenceFromUrl(FIREBASE_URL + mallId + "/BarrierStatus/" + level + "/"
                + bay + "/Status");
        barrierStateDatabaseRef.addValueEventListener(vel);
    }

    public void removeSingleBarrierListener(String mallId, String level, String bay, ValueEventListener vel) {
        DatabaseReference barrierStateDatabaseRef = firebaseDatabase.getReferenceFromUrl(FIREBASE_URL + mallId + "/BarrierStatus/" + level + "/"
                + bay + "/Status");
        barrierStateDatabaseRef.removeEventListener(vel);
    }

    //******** Operation state

    private void setOperatingHourStateChangeListener(String mallId, final ChildEventListener<OperationEntity> listener) {
        // All three maps are created lazily on first use and dropped again by
        // disconnectFromServer.
        if (operationStateObserverMap == null) {
            operationStateObserverMap = new HashMap<>();
        }
        if (operationStatusBranchesMap == null) {
            operationStatusBranchesMap = new HashMap<>();
        }
        if (lastKnownOperatingStateMap == null) {
            lastKnownOperatingStateMap = new HashMap<>();
        }

        // The first listener for a mall is attached to that mall's OperationEntity branch and
        // recorded. Later ones get a single onChildChanged replay of the stored key and entity,
        // with no live attachment.
        if (!operationStateObserverMap.containsKey(mallId)) {
            FirebaseBranch<OperationEntity> operationEntityFirebaseBranch = getFirebaseBranch(OperationEntity.class, mallId);
            operationEntityFirebaseBranch.addChildEventListener(listener);
            operationStatusBranchesMap.put(mallId, operationEntityFirebaseBranch);
            operationStateObserverMap.put(mallId, listener);
        } else {
            if (lastKnownOperatingStateMap.containsKey(mallId) && lastKnownOperatingStateMap.get(mallId) != null) {
                listener.onChildChanged(lastKnownOperatingStateMap.get(mallId).getKey(), lastKnownOperatingStateMap.get(mallId).getObj());
            }
        }
    }

    //Exposed api

    public class ResumeSessionApi {
    }

    //Charges
    private PriceListener priceObserver;
    private ChargesObserver chargesObserver;
    private ChargesObserver currentChargesInfoSingleObserver;
    private ValueEventListener currentBayAvObserver;
    private OperationStateObserver currentOperationStateObserver;
    /**
     * Shared by monitorBayAvailability and monitorIsOperatingHour. Each copies it into a final
     * local before building its callback, so a later call does not change an earlier callback's
     * mall.
     */
    private String theZoneId = null;
    /**
     * Set by both monitorPrice and monitorCharges, and their callbacks report only while their own
     * zone matches it. Switching either one to another zone therefore also silences the other's
     * callbacks for the old zone.
     */
    private String currentObservingZoneId;
    /**
     * Zone id and bay id joined by a dash; for example, zone Z and bay 12 give "Z-12". It is read
     * only in log messages.
     */
    private String currentObservingZoneIdBayId;

    //Barrier
    private BarrierStateListener currentBarrierStateObserver;
    private ValueEventListener currentBarrierStateSingleObserver;
    private EVChargingStateListener currentEVChargingStateObserver;
    private EVChargingStateListener currentEVChargingStateSingleObserver;

    B2cApi b2cApi;

    /**
     * Creates the API object once, with the same double null check used by getInstance, locking on
     * B2cApi.class.
     */
    public B2cApi getB2cApi() {
        if (b2cApi == null) {
            synchronized (B2cApi.class) {
                if (b2cApi == null) {
                    b2cApi = new B2cApi();
                }
            }
        }

        return b2cApi;
    }

    /**
     * The private constructor means instances come only from getB2cApi. As an inner class it reads
     * and writes the console's observer fields directly.
     */
    public class B2cApi {
        private B2cApi() {
        }

        public void monitorAllFirebaseB2cData(String... zoneIds) {
        }

        public void retrieveSingleValueBarrierState(Reservation reservation, ValueEventListener valueEventListener) {
            // The wrapper reads this field when the answer arrives, so a second call before the
            // first answer comes in routes both answers to the newer listener.
            currentBarrierStateSingleObserver = valueEventListener;
            currentObservingZoneIdBayId = reservation.getZoneId() + "-" + reservation.getLocation().getBayId();
            Log.d(TAG, "retrieveSingleValueBarrierState, zone id - bay id: " + currentBarrierStateSingleObserver);

            setBarrierStateForSingleValueListener(reservation, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d(TAG, "retrieveSingleValueBarrierState -- datasnapshot barrier state, zone id - bay id: " + currentBarrierStateSingleObserver + " - " + dataSnapshot);

                    if (currentBarrierStateSingleObserver != null) {
                        currentBarrierStateSingleObserver.onDataChange(dataSnapshot);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (currentBarrierStateSingleObserver != null) {
                        currentBarrierStateSingleObserver.onCancelled(databaseError);
                    }
                }
            });
        }

        public void removeBarrierStateForSingleValueListener() {
            if (barrierStateSingleValueDatabaseRef != null && currentBarrierStateObserver != null) {
                barrierStateSingleValueDatabaseRef.removeEventListener(currentBarrierStateObserver);
                Log.d(TAG, "removed barrier state single value listener, zone id - bay id: " + currentObservingZoneIdBayId);
            }
        }

        public void monitorBarrierState(Reservation reservation, BarrierStateListener theCurrentBarrierStateObserver) {
            // The observer is replaced before the database listener is swapped, so events from the
            // newly attached bay go only to this observer.
            currentBarrierStateObserver = theCurrentBarrierStateObserver;
            currentObservingZoneIdBayId = reservation.getZoneId() + "-" + reservation.getLocation().getBayId();
            Log.d(TAG, "monitorBarrierState, zone id - bay id: " + currentObservingZoneIdBayId);

            setBarrierStateForValueListener(reservation, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d(TAG, "monitorBarrierState -- datasnapshot barrier state, zone id - bay id: " + currentObservingZoneIdBayId + " - " + dataSnapshot);

                    if (currentBarrierStateObserver != null) {
                        currentBarrierStateObserver.onBarrierStateChange(dataSnapshot);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (currentBarrierStateObserver != null) {
                        currentBarrierStateObserver.onCancelled(databaseError);
                    }
                }
            });
        }

        public void retrieveSingleValueEVChargingState(Reservation reservation, EVChargingStateListener theCurrentEVChargingStateListener) {
            // Same forwarding as the barrier single read, delivering through
            // onEVChargingStateChange.
            currentEVChargingStateSingleObserver = theCurrentEVChargingStateListener;
            currentObservingZoneIdBayId = reservation.getZoneId() + "-" + reservation.getLocation().getBayId();
            Log.d(TAG, "retrieveSingleValueEVChargingState, zone id - bay id: " + currentObservingZoneIdBayId);

            setEVChargingStateForSingleValueListener(reservation, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d(TAG, "retrieveSingleValueEVChargingState -- datasnapshot barrier state, zone id - bay id: " + currentObservingZoneIdBayId + " - " + dataSnapshot);

                    if (currentEVChargingStateSingleObserver != null) {
                        currentEVChargingStateSingleObserver.onEVChargingStateChange(dataSnapshot);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (currentEVChargingStateSingleObserver != null) {
                        currentEVChargingStateSingleObserver.onCancelled(databaseError);
                    }
                }
            });
        }

        public void monitorEVChargingState(Reservation reservation, EVChargingStateListener theCurrentEVChargingStateObserver) {
            // The field is replaced first, then setEVChargingStateForValueListener moves the
            // database listener to this reservation's bay.
            currentEVChargingStateObserver = theCurrentEVChargingStateObserver;
            currentObservingZoneIdBayId = reservation.getZoneId() + "-" + reservation.getLocation().getBayId();
            Log.d(TAG, "monitorEVChargingState, zone id - bay id: " + currentObservingZoneIdBayId);

            setEVChargingStateForValueListener(reservation, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d(TAG, "monitorEVChargingState -- datasnapshot barrier state, zone id - bay id: " + currentObservingZoneIdBayId + " - " + dataSnapshot);
                    if (currentEVChargingStateObserver != null) {
                        currentEVChargingStateObserver.onEVChargingStateChange(dataSnapshot);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (currentEVChargingStateObserver != null) {
                        currentEVChargingStateObserver.onCancelled(databaseError);
                    }
                }
            });
        }

        public void retrieveSingleValueChargesInfo(final String zoneId, ChargesObserver theCurrentChargesInfoObserver) {
            // Each answer is wrapped in a Charges built from the whole price snapshot.
            // Cancellation is not passed on to the observer.
            currentChargesInfoSingleObserver = theCurrentChargesInfoObserver;
            Log.d(TAG, "retrieveSingleValuePrice, zone id : " + zoneId);

            setChargesInfoForSingleValueListener(zoneId, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d(TAG, "retrieveSingleValuePrice -- datasnapshot price state, zone id : " + zoneId + " - " + dataSnapshot);

                    if (currentChargesInfoSingleObserver != null) {
                        currentChargesInfoSingleObserver.onPriceChange(zoneId, new Charges(dataSnapshot));
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }

        //Bay availability
        public void monitorBayAvailability(String sellerMallId, String forcedMallId,
                                           ValueEventListener obs) {
            // A non-null forcedMallId overrides sellerMallId. Example: seller M1 with forced M2
            // watches M2, while forced null watches M1.
            currentBayAvObserver = obs;

            if (forcedMallId != null) {
                theZoneId = forcedMallId;
            } else {
                theZoneId = sellerMallId;
            }

            Log.d(TAG, "monitoring bay av, mall id: " + theZoneId);

            final String callbackBayAvZoneId = theZoneId;

            ParkeasyUserFirebaseConsole.this.setBayAvailabilityListener(theZoneId,
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (currentBayAvObserver != null) {
                                // Forwarded only while an observer is set, but the snapshot is
                                // cached under this callback's zone either way, so later calls for
                                // that zone can replay it.
                                currentBayAvObserver.onDataChange(dataSnapshot);
                            }

                            lastKnownAvailability.put(callbackBayAvZoneId, dataSnapshot);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            if (currentBayAvObserver != null) {
                                currentBayAvObserver.onCancelled(databaseError);
                            }

                            // A cancellation discards cached availability for every mall, not just
                            // this one. Later calls for any mall then get no replay until a fresh
                            // snapshot arrives.
                            lastKnownAvailability = new HashMap<>();
                        }
                    });
        }

        //Operation state
        public void monitorIsOperatingHour(String sellerMallId, String forcedMallId,
                                           final OperationStateObserver obs) {
            // Same forced-over-seller choice as monitorBayAvailability, writing the shared
            // theZoneId.
            currentOperationStateObserver = obs;

            if (forcedMallId != null) {
                theZoneId = forcedMallId;
            } else {
                theZoneId = sellerMallId;
            }

            final String callbackIndicatorZoneId = theZoneId;


            ParkeasyUserFirebaseConsole.this.setOperatingHourStateChangeListener(
                    callbackIndicatorZoneId,
                    new ChildEventListener<OperationEntity>() {
                        @Override
                        public void onChildAdded(String s, OperationEntity operationEntity) {
                            if (currentOperationStateObserver != null) {
                                Log.d(TAG, "child added, operation state, child listener mall id: " +
                                        callbackIndicatorZoneId);
                                Log.d(TAG, "child added, operation state, observer mall id: " +
                                        currentObservingZoneId);

                                // The operating flag selects the texts: true uses the on title and
                                // message, false the off ones.
                                String title = operationEntity.getOperatingState() ?
                                        operationEntity.getOnTitle() : operationEntity.getOffTitle();
                                String content = operationEntity.getOperatingState() ?
                                        operationEntity.getOnMessage() : operationEntity.getOffMessage();

                                currentOperationStateObserver.onOperatingStateChange(
                                        operationEntity.getOperatingState(),
                                        title,
                                        content);
                            }

                            // The snapshot key and entity are stored so
                            // setOperatingHourStateChangeListener can replay them through
                            // onChildChanged to later callers for this mall.
                            lastKnownOperatingStateMap.put(callbackIndicatorZoneId,
                                    new GenericPair<String, OperationEntity>(s, operationEntity));
                        }

                        @Override
                        public void onChildChanged(String s, OperationEntity operationEntity) {
                            // A changed entity is handled exactly like an added one: the texts are
                            // chosen by the flag, and the pair is cached.
                            if (currentOperationStateObserver != null) {
                                Log.d(TAG, "child added, operation state, child listener mall id: " +
                                        callbackIndicatorZoneId);
                                Log.d(TAG, "child added, operation state, observer mall id: " +
                                        currentObservingZoneId);

                                String title = operationEntity.getOperatingState() ?
                                        operationEntity.getOnTitle() : operationEntity.getOffTitle();
                                String content = operationEntity.getOperatingState() ?
                                        operationEntity.getOnMessage() : operationEntity.getOffMessage();

                                currentOperationStateObserver.onOperatingStateChange(
                                        operationEntity.getOperatingState(),
                                        title,
                                        content);
                            }

                            lastKnownOperatingStateMap.put(callbackIndicatorZoneId,
                                    new GenericPair<String, OperationEntity>(s, operationEntity));
                        }

                        @Override
                        public void onChildRemoved(String s, OperationEntity operationEntity) {
                        }

                        @Override
                        public void onChildMoved(String s, OperationEntity operationEntity) {
                        }

                        @Override
                        public void onDatabaseError(DatabaseError databaseError) {
                            if (currentOperationStateObserver != null) {
                                // A database error is reported as not operating, with a fixed
                                // server-down title and message, and the cached state for every
                                // mall is dropped.
                                currentOperationStateObserver.onOperatingStateChange(false,
                                        "Server down", "Server is currently unreachable, please try later.");
                            }

                            lastKnownOperatingStateMap = new HashMap<>();
                        }
                    }
            );
        }

        public void monitorPrice(final String zoneId, PriceListener priceListener) {
            priceObserver = priceListener;
            currentObservingZoneId = zoneId;

            ParkeasyUserFirebaseConsole.this.setPriceListener(zoneId,
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Log.v(TAG, "price listener, datasnapshot: " + dataSnapshot);
                            Log.v(TAG, "price listener, datasnapshot value: " +
                                    dataSnapshot.getValue());
                            if (priceObserver != null) {
                                // Reported only while zoneId is still currentObservingZoneId. The
                                // snapshot is cached in either case.
                                if (zoneId.equals(currentObservingZoneId)) {
                                    // The stored value's text is parsed as an int, so a
                                    // non-numeric value throws NumberFormatException inside this
                                    // callback. Positive values are then negated: 250 becomes
                                    // -250, while -250 and 0 pass through unchanged.
                                    int priceInCents = Integer.parseInt(dataSnapshot.getValue().toString());

                                    //ensure price to be negative value
                                    priceInCents = priceInCents > 0 ? -priceInCents : priceInCents;
                                    priceObserver.onPriceChange(zoneId, priceInCents);
                                }
                            }

                            lastKnownPrice.put(zoneId, dataSnapshot);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A cancellation empties the price cache for every mall.
                            lastKnownPrice = new HashMap<>();
                        }
                    });
        }

        public void monitorCharges(final String zoneId, ChargesObserver chargesObserver) {
            // The outer field is named explicitly because the parameter has the same name and
            // would otherwise shadow it.
            ParkeasyUserFirebaseConsole.this.chargesObserver = chargesObserver;
            currentObservingZoneId = zoneId;

            ParkeasyUserFirebaseConsole.this.setPriceListener2(zoneId,
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Log.v(TAG, "hourly charge listener, datasnapshot: " + dataSnapshot);
                            Log.v(TAG, "hourly charge listener, datasnapshot value: " +
                                    dataSnapshot.getValue());
                            if (ParkeasyUserFirebaseConsole.this.chargesObserver != null) {
                                if (zoneId.equals(currentObservingZoneId)) {
                                    // Charges is built from the whole price/<mall> snapshot, the
                                    // node attached by setPriceListener2.
                                    Charges charges = new Charges(dataSnapshot);

                                    ParkeasyUserFirebaseConsole.this.chargesObserver.onPriceChange(zoneId, charges);
                                }
                            }

                            lastKnownCharges.put(zoneId, dataSnapshot);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A cancellation empties the charges cache for every mall.
                            lastKnownCharges = new HashMap<>();
                        }
                    });
        }
    }

    //****************** Exposed api(END)


    //Generic firebase error
    public enum FirebaseError {
        /**
         * Reasons passed to sessionTimeout. SERVER_DOWN comes from a user-node database error,
         * JWT_EXPIRED from failed token authentication, and USER_LOGGED_OUT from a missing app
         * login or a missing user node.
         */
        SERVER_DOWN,
        JWT_EXPIRED,
        USER_LOGGED_OUT,
    }
}
