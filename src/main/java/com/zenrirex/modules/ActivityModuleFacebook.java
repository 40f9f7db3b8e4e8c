package com.zenrirex.modules;

/**
 * Facebook sign-in. The service is absent here: login always reports cancelled.
 */
public class ActivityModuleFacebook {

    public interface LoginCallback {
        void onLoggedIn(String token);

        void onCancelled();
    }

    public void login(boolean publicProfile, boolean email, boolean friends, boolean forceNew, LoginCallback callback) {
        callback.onCancelled();
    }
}
