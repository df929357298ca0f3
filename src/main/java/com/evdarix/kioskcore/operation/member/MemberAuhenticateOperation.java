/*
 * Authenticates a member by sending a member/authenticate APIRequest. The request carries auth,
 * point of sale and device id, plus params holding a database mid and a sync block with the login
 * and password. On success the returned value map is copied, the same login and password are
 * attached to it under sync.params, and the copy goes to triggerSuccess. A non-map value, a
 * request failure or any exception while building or executing the request goes to triggerError.
 * The setters must be called before start.
 */
package com.evdarix.kioskcore.operation.member;

import android.content.Context;
import android.util.Log;

import com.evdarix.kioskcore.apirequest.APIRequest;
import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.ml451.core.additions.Maps;

import java.util.HashMap;
import java.util.Map;

public class MemberAuhenticateOperation extends DefaultAPIOperation {


    private String databaseMID;
    private String login;
    private String password;
    /**
     * Sent as cache_time only when positive, so the zero default omits the key.
     */
    private int cacheTime;

    public MemberAuhenticateOperation( Context context ) {
        this(context, null);
    }

    public MemberAuhenticateOperation(Context context, DefaultOperation.OperationCallback cb) {
        super(context, cb);
    }

    @Override
    public void start() {
        // Catching Throwable routes exceptions from request setup or execute to triggerError
        // instead of letting them leave start.
        try {
            // (1) Setup the APIRequest.
            APIRequest send = new APIRequest();
            send.setService("member");
            send.setMethod("authenticate");
            send.setPointOfSale( this.getPointOfSale() );
            send.setAuth( this.getAuth() );
            send.setDeviceId( this.getDeviceID() );

            // (2.1) Create params dictionary.
            Map<String, Object> params = new HashMap<String, Object>();
            // Null fields are sent as empty strings, so the database, login and password keys are
            // always present.
            params.put("database", ( (databaseMID!=null) ? databaseMID : "" ));

            // (2.2) Create sync dictionary.
            Map<String, Object> sync = new HashMap<String, Object>();
            Map<String, Object> syncParams = new HashMap<String, Object>();
            syncParams.put("login", ( (login!=null) ? login : "" ));
            syncParams.put("password", ( (password!=null) ? password : "" ));
            sync.put("params", syncParams);
            // For example, cacheTime 60 produces sync {params, cache_time: 60}; zero or a negative
            // value leaves sync holding only params.
            if (cacheTime > 0) {
                sync.put("cache_time", cacheTime);
            }
            params.put("sync", sync);
            // (3) Add params to main dictionary.
            send.setParams( params );

            // (4) Setup the callback.
            send.setCallback(new APIRequest.APIRequestCallback() {

                @Override
                public void onRequestSuccess(APIRequest request,
                        Map<String, Object> received) {

                    if (received.get("value") instanceof Map) {
                        // Copying keeps the added sync entry out of the map the request delivered.
                        Map<String, Object> infos = new HashMap<String, Object>( (Map<String, Object>) received.get("value") );

                        Log.e("MLKC", "AUTHENTICATE MEMBER INFO" );
                            Log.e("MLKC", infos.toString() );
                        // Add the authentication data for sync.
                        infos.put("sync", Maps.<String, Object>asMap("params", Maps.<String, Object>asMap("login", getLogin(),
                                        "password", getPassword())));

                        // The result's sync block holds only login and password, read through the
                        // getters at response time; cache_time is not echoed back.
                        MemberAuhenticateOperation.this.triggerSuccess(infos);

                    } else {
                        MemberAuhenticateOperation.this.triggerError("unknown",
                                "The 'value' key is not a dictionary.");
                    }

                }

                @Override
                public void onRequestFailed(APIRequest request,
                        Map<String, Object> errorInfos) {
                    MemberAuhenticateOperation.this.triggerError(errorInfos);
                }
            });
            // (5) Execute request.
            send.execute();
        } catch ( Throwable e ){
            triggerError(e);
        }
    }

    public String getDatabaseMID() {
        return databaseMID;
    }

    public void setDatabaseMID(String databaseMID) {
        this.databaseMID = databaseMID;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
    }
}
