package io.telvetix.androidlib.tasks;

/**
 * Revoke mode of the login screen. OauthLoginActivity only keeps a field of this type.
 */
public class RevokeTask {
}
